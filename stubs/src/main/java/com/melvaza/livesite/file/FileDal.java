// Stand-in for the host's site runtime API (not the real product): read access to files by path.
package com.melvaza.livesite.file;

import java.io.IOException;

public interface FileDal {
    /** The text of the file at the path; an IOException when there is none. */
    String read(String path) throws IOException;
}
