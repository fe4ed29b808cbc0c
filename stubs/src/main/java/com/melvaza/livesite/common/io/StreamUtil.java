// Stand-in for the host's site runtime API (not the real product): reads a stream to its end as UTF-8 text.
package com.melvaza.livesite.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil {
    public static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
