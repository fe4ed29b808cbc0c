// Stand-in for the host's site runtime API (not the real product): packs the Site objects;
// CONFIG lets a site's name, vpath, id, master id and locale through to JSON.
package com.melvaza.livesite.business.packer.impl;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.json.JsonConfig;
import com.melvaza.livesite.model.Site;

public class SiteObjectPacker implements SitePacker {
    public static final JsonConfig CONFIG = new JsonConfig().allow("name").allow("VPath").allow("id").allow("masterSiteId")
            .allow("locale").allow("localeName");

    private final List<Site> sites = new ArrayList<Site>();

    public void addSite(Site site) {
        sites.add(site);
    }

    public List<Site> getPackage() {
        return sites;
    }
}
