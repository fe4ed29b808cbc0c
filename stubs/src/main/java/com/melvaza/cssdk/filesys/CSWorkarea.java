// Stand-in for the host's content-server API (not the real product): a workarea. Its owner, if
// any, is the "owner" entry of WORKAREA/.<name>.cs/state.properties; one without an owner is shared.
package com.melvaza.cssdk.filesys;

import java.io.File;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public class CSWorkarea extends CSArea {
    public CSWorkarea(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    public int getKind() {
        return 10;
    }

    /** Creates the directory and any missing parents. */
    public CSDir createDirectory(CSAreaRelativePath path) throws CSException {
        File dir = new File(file, path.toString());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new CSException("Cannot create " + vpath.concat(path.toString()));
        }
        return (CSDir) getFile(path);
    }

    /** The owner's name, or null for a shared workarea. */
    public CSUser getOwner() throws CSException {
        String owner = load("state.properties").getProperty("owner");
        return owner == null ? null : new CSUser(owner);
    }
}
