// Stand-in for the host's site-runtime API (not the real product): builds metadata about pages and the
// aliases that an area's site maps reserve.
package com.melvaza.livesite.model.metadata;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.model.sitemap.ReservedAliasTerm;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.util.NodeHelper;

public class MetadataBuilder {
    private final LiveSiteContext context;
    private boolean buildPageComponents;
    private boolean buildPageTemplates;

    public MetadataBuilder(LiveSiteContext context) {
        this.context = context;
    }

    public void setBuildPageComponents(boolean b) {
        buildPageComponents = b;
    }

    public void setBuildPageTemplates(boolean b) {
        buildPageTemplates = b;
    }

    /** The page id, with the component and template ids when asked for. */
    public PageInfo buildPageInfo(Page page) throws CSException {
        PageInfo info = new PageInfo(page.getId());
        for (Object c : buildPageComponents ? page.getComponents() : new HashSet()) {
            info.getComponentIds().add(((PageComponent) c).getId());
        }
        for (Object t : buildPageTemplates ? page.getPageTemplates() : new HashSet()) {
            info.getTemplateIds().add(((PageTemplate) t).getId());
        }
        return info;
    }

    /**
     * The node aliases of the site maps of the area's sites (<area>/sites/<site>/default.sitemap), as
     * terms of type "site" named after the site; the site folder given first is left out (null: none).
     */
    public Set<ReservedAliasTerm> buildSiteMapAliasInfo(String excludedSiteVpath, String areaVpath) {
        Set<ReservedAliasTerm> terms = new HashSet<ReservedAliasTerm>();
        CSClient client = context.getCSClient();
        try {
            CSFile sites = client.getFile(new CSVPath(areaVpath).concat("sites"));
            for (CSNode site : sites == null ? new CSNode[0] : sites.getChildren()) {
                CSFile map = client.getFile(site.getVPath().concat("default.sitemap"));
                if (map instanceof CSSimpleFile && !site.getVPath().equals(excludedSiteVpath == null ? null : new CSVPath(excludedSiteVpath))) {
                    SiteMapXml xml = new SiteMapXml(DocumentHelper.parseText(NodeHelper.readFileData((CSSimpleFile) map)), map.getVPath().toString());
                    List<String> segments = xml.getSegmentIds();
                    segments.add(Segment.DEFAULT.getId());
                    for (String segment : segments) {
                        for (ReservedAliasTerm t : xml.getSegmentAliases(segment)) {
                            terms.add(new ReservedAliasTerm(t.getAlias(), site.getVPath().getName(), "site", t.getNodeId()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new BusinessException(-1, "Cannot read the site maps of " + areaVpath, e);
        }
        return terms;
    }
}
