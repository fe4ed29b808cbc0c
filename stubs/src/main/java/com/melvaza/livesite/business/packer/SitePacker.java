// Stand-in for the host's site runtime API (not the real product): collects the sites a listing finds.
package com.melvaza.livesite.business.packer;

import java.util.List;

import com.melvaza.livesite.model.Site;

public interface SitePacker {
    void addSite(Site site);

    List<Site> getPackage();
}
