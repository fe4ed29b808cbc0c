// Stand-in for the host's site runtime API (not the real product): packs each site as a
// LabelValueBean (site name, site folder vpath).
package com.melvaza.livesite.business.packer.impl;

import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.model.Site;

public class LabelValuePacker implements SitePacker {
    private final BeanList sites = new BeanList();

    public void addSite(Site site) {
        sites.add(new LabelValueBean(site.getName(), site.getVPath()));
    }

    public BeanList getPackage() {
        return sites;
    }
}
