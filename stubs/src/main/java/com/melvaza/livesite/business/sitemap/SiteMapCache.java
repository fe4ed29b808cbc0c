// Stand-in for the host's site-runtime API (not the real product): site maps read once for a bulk
// change; those marked dirty are written back by saveSiteMaps().
package com.melvaza.livesite.business.sitemap;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.util.NodeHelper;

public class SiteMapCache {
    private final LiveSiteContext context;
    private final Map<String, SiteMapXml> siteMaps = new LinkedHashMap<String, SiteMapXml>();
    private final Set<String> dirty = new LinkedHashSet<String>();

    public SiteMapCache(LiveSiteContext context) {
        this.context = context;
    }

    public SiteMapXml getSiteMap(String vpath) throws CSException {
        SiteMapXml siteMap = siteMaps.get(vpath);
        if (siteMap == null) {
            siteMap = new SiteMapXml(Dom4jUtils.newDocument(NodeHelper.readFileData(file(vpath))), vpath);
            siteMaps.put(vpath, siteMap);
        }
        return siteMap;
    }

    public void dirty(String vpath) {
        dirty.add(vpath);
    }

    public void saveSiteMaps() throws CSException {
        for (String vpath : dirty) {
            NodeHelper.writeFileData(file(vpath), Dom4jUtils.toString(siteMaps.get(vpath).getDocument()));
        }
        dirty.clear();
    }

    private CSSimpleFile file(String vpath) throws CSException {
        return (CSSimpleFile) context.getCSClient().getFile(new CSVPath(vpath));
    }
}
