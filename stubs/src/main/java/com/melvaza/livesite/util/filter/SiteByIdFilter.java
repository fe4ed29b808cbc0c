// Stand-in for the host's site runtime API (not the real product): finds the default.site files,
// in the site folders directly below a sites folder, whose TeamSite/LiveSite/Id attribute (else the
// id in their content) is the given id.
package com.melvaza.livesite.util.filter;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.util.NodeHelper;

public class SiteByIdFilter {
    private final String id;

    public SiteByIdFilter(String id) {
        this.id = id;
    }

    public CSNode[] findMatchingNodes(CSFile sitesDir) throws CSException {
        List<CSNode> found = new ArrayList<CSNode>();
        for (CSNode dir : sitesDir.getChildren()) {
            for (CSNode f : dir.getKind() == 2 ? dir.getChildren() : new CSNode[0]) {
                if (!(f instanceof CSSimpleFile) || !f.getName().equals("default.site")) {
                    continue;
                }
                CSSimpleFile file = (CSSimpleFile) f;
                String fileId = NodeHelper.getStringEA(file, "TeamSite/LiveSite/Id");
                if (fileId == null) {
                    fileId = new Site(dir.getName(), NodeHelper.readFileData(file)).getId();
                }
                if (id != null && id.equals(fileId)) {
                    found.add(file);
                }
            }
        }
        return found.toArray(new CSNode[found.size()]);
    }
}
