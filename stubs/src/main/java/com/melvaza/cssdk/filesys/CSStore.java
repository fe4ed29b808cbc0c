// Stand-in for the host's content-server API (not the real product): a store, holding top-level branches.
package com.melvaza.cssdk.filesys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public class CSStore extends CSNode {
    public CSStore(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    public int getKind() {
        return 7;
    }

    public CSBranch[] getBranches() throws CSException {
        List<CSBranch> result = new ArrayList<CSBranch>();
        for (CSNode n : listChildren()) {
            if (n instanceof CSBranch) {
                result.add((CSBranch) n);
            }
        }
        return result.toArray(new CSBranch[result.size()]);
    }
}
