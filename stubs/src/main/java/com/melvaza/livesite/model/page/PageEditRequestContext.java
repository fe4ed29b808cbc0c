// Stand-in for the host's site-runtime API (not the real product): the request state of editing a page of a site.
package com.melvaza.livesite.model.page;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.model.Site;

public class PageEditRequestContext {
    private final Site site;

    public PageEditRequestContext(Site site) {
        this.site = site;
    }

    /** The site's folder, relative to its area, as a URL path: "/sites/main/". */
    public String getUrlPrefix() {
        return "/" + new CSVPath(site.getVPath()).getAreaRelativePath() + "/";
    }
}
