// Stand-in for the host's site-runtime API (not the real product): the site maps of one master site
// and its localized renditions, the master's first.
package com.melvaza.livesite.model.sitemap;

import java.util.ArrayList;
import java.util.List;

public class SiteMapLocalizedRoot {
    private String label;
    private final String masterSiteId;
    private final List<SiteMapRoot> roots = new ArrayList<SiteMapRoot>();

    public SiteMapLocalizedRoot(String label, String masterSiteId) {
        this.label = label;
        this.masterSiteId = masterSiteId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMasterSiteId() {
        return masterSiteId;
    }

    public List<SiteMapRoot> getRoots() {
        return roots;
    }

    public String toString() {
        return label + " " + masterSiteId + " " + roots;
    }
}
