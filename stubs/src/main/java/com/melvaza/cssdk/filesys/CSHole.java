// Stand-in for the host's content-server API (not the real product): the trace a removed file leaves.
// This store removes files outright, so it never hands out holes.
package com.melvaza.cssdk.filesys;

import java.io.File;

import com.melvaza.cssdk.common.CSClient;

public class CSHole extends CSFile {
    public CSHole(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    public int getKind() {
        return 3;
    }
}
