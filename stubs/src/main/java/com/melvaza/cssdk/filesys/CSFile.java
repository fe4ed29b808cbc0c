// Stand-in for the host's content-server API (not the real product): a file-system entry of an area.
package com.melvaza.cssdk.filesys;

import java.io.File;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public abstract class CSFile extends CSNode {
    protected CSFile(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    /** A short element describing the file. */
    public org.dom4j.Element toElement() {
        org.dom4j.Element e = org.dom4j.DocumentHelper.createElement("file");
        e.addAttribute("vpath", vpath.toString());
        e.addAttribute("kind", Integer.toString(getKind()));
        return e;
    }

    /** An older revision of this file; the spec ends with the revision number ("/main/3"). */
    public CSFile getFileRevision(String spec) throws CSException {
        throw new CSException("No revisions of " + vpath);
    }

    /** Removes the entry with all it holds. */
    public void delete() throws CSException {
        deleteAll(file);
        deleteAll(sidecar());
    }

    private static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        f.delete();
    }
}
