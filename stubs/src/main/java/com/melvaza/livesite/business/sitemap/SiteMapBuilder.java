// Stand-in for the host's site-runtime API (not the real product): fills a new site map with one node
// per page of the site folder (all levels, in name order), labelled with the page's name.
package com.melvaza.livesite.business.sitemap;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.livesite.model.sitemap.SiteMapNode;
import com.melvaza.livesite.model.sitemap.SiteMapOperation;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.util.VPathHelper;

public class SiteMapBuilder {
    private final SiteMapXml siteMap;

    public SiteMapBuilder(SiteMapXml siteMap) {
        this.siteMap = siteMap;
    }

    /** Adds the pages below the directory to the segment (the id SiteMapXml.addDefaultSegment() gives). */
    public void build(CSNode dir, String segmentId) throws CSException {
        VPathHelper vpaths = VPathHelper.getInstance();
        for (CSNode child : dir.getChildren()) {
            String vpath = child.getVPath().toString();
            if (child.getKind() == 2) {
                build(child, segmentId);
            } else if (child.getKind() == 1 && vpaths.isPage(vpath)) {
                SiteMapNode node = new SiteMapNode();
                node.setLabel(vpaths.getName(vpath));
                node.setPage(vpaths.getPageName(vpath));
                siteMap.createNewNode(new SiteMapOperation.Create(node, segmentId, -1));
            }
        }
    }
}
