// Stand-in for the host's site runtime API (not the real product): packs only master sites (renditions are left out).
package com.melvaza.livesite.business.packer.impl;

import com.melvaza.livesite.model.Site;

public class MasterSitePacker extends SiteObjectPacker {
    public void addSite(Site site) {
        if (site.isMasterSite()) {
            super.addSite(site);
        }
    }
}
