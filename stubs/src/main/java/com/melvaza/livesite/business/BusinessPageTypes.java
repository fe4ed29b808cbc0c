// Stand-in for the host's site runtime API (not the real product): page types. An area's fixed
// layouts live in <area>/iwov-resources/fixed-layout.
package com.melvaza.livesite.business;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.util.NodeHelper;

public class BusinessPageTypes {
    private final LiveSiteContext context;

    public BusinessPageTypes(LiveSiteContext context) {
        this.context = context;
    }

    /** Creates the area's fixed-layout folder if it is missing. */
    public void insertFixedLayoutFolder(String areaVpath) throws CSException {
        NodeHelper.createDir(context.getCSClient(), new CSVPath(areaVpath).concat("iwov-resources/fixed-layout"));
    }

    /** Every site can preview every canvas here, so the site stays the same. */
    public String fixTemplatePreviewSiteVpath(String siteVpath, String canvasPath) {
        return siteVpath;
    }
}
