// Stand-in for the host's site runtime API (not the real product): the site settings form: the vpath
// of the site edited and the settings entered.
package com.melvaza.livesite.web.site.form;

import com.melvaza.livesite.model.Site;

public class SiteForm {
    private String vpath;
    private Site site = new Site();

    public String getVpath() {
        return vpath;
    }

    public void setVpath(String vpath) {
        this.vpath = vpath;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }
}
