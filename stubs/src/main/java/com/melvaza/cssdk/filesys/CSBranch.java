// Stand-in for the host's content-server API (not the real product): a branch with its workareas,
// staging area and sub-branches.
package com.melvaza.cssdk.filesys;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.melvaza.cssdk.access.CSUser;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public class CSBranch extends CSNode {
    public CSBranch(CSClient client, CSVPath vpath, File file) {
        super(client, vpath, file);
    }

    public int getKind() {
        return 6;
    }

    public CSWorkarea[] getWorkareas() throws CSException {
        List<CSWorkarea> result = new ArrayList<CSWorkarea>();
        String[] names = new File(file, "WORKAREA").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                CSNode node = name.startsWith(".") ? null : lookup(client, vpath.concat("WORKAREA/" + name));
                if (node instanceof CSWorkarea) {
                    result.add((CSWorkarea) node);
                }
            }
        }
        return result.toArray(new CSWorkarea[result.size()]);
    }

    /** The workareas the user (the current user when null) owns, and the shared ones. */
    public CSWorkarea[] getWorkareasForUser(CSUser user, boolean refresh) throws CSException {
        CSUser who = user == null ? client.getCurrentUser() : user;
        List<CSWorkarea> result = new ArrayList<CSWorkarea>();
        for (CSWorkarea wa : getWorkareas()) {
            if (wa.getOwner() == null || wa.getOwner().equals(who)) {
                result.add(wa);
            }
        }
        return result.toArray(new CSWorkarea[result.size()]);
    }

    /** The workareas the user (the current user when null) owns; shared ones are left out. */
    public CSWorkarea[] getWorkareasOwnedByUser(CSUser user, boolean refresh) throws CSException {
        CSUser who = user == null ? client.getCurrentUser() : user;
        List<CSWorkarea> result = new ArrayList<CSWorkarea>();
        for (CSWorkarea wa : getWorkareas()) {
            if (who.equals(wa.getOwner())) {
                result.add(wa);
            }
        }
        return result.toArray(new CSWorkarea[result.size()]);
    }

    public CSBranch[] getSubBranches() throws CSException {
        List<CSBranch> result = new ArrayList<CSBranch>();
        for (CSNode n : listChildren()) {
            if (n instanceof CSBranch) {
                result.add((CSBranch) n);
            }
        }
        return result.toArray(new CSBranch[result.size()]);
    }
}
