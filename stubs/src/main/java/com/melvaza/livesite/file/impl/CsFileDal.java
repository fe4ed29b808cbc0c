// Stand-in for the host's site runtime API (not the real product): files of the content store,
// by path below a vpath prefix (an area, say); a path that is a vpath already is taken as it is.
package com.melvaza.livesite.file.impl;

import java.io.IOException;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.util.NodeHelper;

public class CsFileDal implements FileDal {
    private final String prefix;
    private final CSClient client;

    public CsFileDal(String prefix, CSClient client) {
        this.prefix = prefix;
        this.client = client;
    }

    public String read(String path) throws IOException {
        CSVPath vpath = new CSVPath(path).getArea() != null || prefix == null ? new CSVPath(path) : new CSVPath(prefix).concat(path);
        try {
            CSFile file = client.getFile(vpath);
            if (!(file instanceof CSSimpleFile)) {
                throw new IOException("No file " + vpath);
            }
            return NodeHelper.readFileData((CSSimpleFile) file);
        } catch (CSException e) {
            throw new IOException(e);
        }
    }
}
