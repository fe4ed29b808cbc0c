// Stand-in for the host's content-server API (not the real product): a branch's staging area.
package com.melvaza.cssdk.filesys;

import java.io.File;

import com.melvaza.cssdk.common.CSClient;

public class CSStaging extends CSArea {
    public CSStaging(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    public int getKind() {
        return 12;
    }
}
