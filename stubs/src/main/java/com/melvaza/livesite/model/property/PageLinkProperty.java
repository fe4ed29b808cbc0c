// Stand-in for the host's site-runtime API (not the real product): where a site keeps a page.
package com.melvaza.livesite.model.property;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.model.Site;

public class PageLinkProperty {
    /** The area-relative path of the named page in the site, e.g. "sites/main/about.page". */
    public static String getPagePath(Site site, String pageName) {
        return new CSVPath(site.getVPath()).getAreaRelativePath() + "/" + pageName + ".page";
    }
}
