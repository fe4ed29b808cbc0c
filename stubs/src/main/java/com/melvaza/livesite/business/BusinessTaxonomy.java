// Stand-in for the host's site runtime API (not the real product): an area's taxonomy file
// <area>/taxonomy.xml, created empty when missing.
package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.NodeHelper;

public class BusinessTaxonomy {
    private final LiveSiteContext context;

    public BusinessTaxonomy(LiveSiteContext context) {
        this.context = context;
    }

    public void insertTaxonomy(String areaVpath) throws CSException {
        CSSimpleFile file = NodeHelper.createFile(context.getCSClient().getWorkarea(new CSVPath(areaVpath), false),
                new CSAreaRelativePath("taxonomy.xml"));
        if (NodeHelper.readFileData(file).length() == 0) {
            NodeHelper.writeFileData(file, "<taxonomy/>");
        }
    }
}
