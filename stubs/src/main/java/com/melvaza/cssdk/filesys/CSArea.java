// Stand-in for the host's content-server API (not the real product): a workarea or the staging area.
package com.melvaza.cssdk.filesys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public abstract class CSArea extends CSNode {
    protected CSArea(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    public CSDir getRootDir() throws CSException {
        return new CSDir(client, vpath, file);
    }

    public CSNode[] getChildren() throws CSException {
        return listChildren();
    }

    /** The file at the area-relative path, or null. */
    public CSFile getFile(CSAreaRelativePath path) throws CSException {
        CSNode node = path.toString().length() == 0 ? getRootDir() : lookup(client, vpath.concat(path.toString()));
        return node instanceof CSFile ? (CSFile) node : null;
    }

    /** The files at the given paths, in their order; missing ones are left out. */
    public CSFile[] getFiles(CSAreaRelativePath[] paths) throws CSException {
        List<CSFile> files = new ArrayList<CSFile>();
        for (CSAreaRelativePath p : paths) {
            CSFile f = getFile(p);
            if (f != null) {
                files.add(f);
            }
        }
        return files.toArray(new CSFile[files.size()]);
    }
}
