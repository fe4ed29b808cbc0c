// Stand-in for the host's site-runtime API (not the real product): one site map as a tree root in the
// UI, with what the user may do there.
package com.melvaza.livesite.model.sitemap;

import java.util.Map;
import java.util.TreeMap;

public class SiteMapRoot {
    private final String label;
    private final String vpath;
    private final String nodeId;
    private String siteName;
    private final Map<String, Boolean> flags = new TreeMap<String, Boolean>();

    public SiteMapRoot(String label, String siteMapVpath, String siteMapId) {
        this.label = label;
        this.vpath = siteMapVpath;
        this.nodeId = siteMapId;
    }

    public String getLabel() {
        return label;
    }

    public String getVpath() {
        return vpath;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public boolean getFlag(String name) {
        return Boolean.TRUE.equals(flags.get(name));
    }

    public void setIsAutoLoaded(boolean b) {
        flags.put("isAutoLoaded", b);
    }

    public void setIsReadOnly(boolean b) {
        flags.put("isReadOnly", b);
    }

    public void setCanEditPage(boolean b) {
        flags.put("canEditPage", b);
    }

    public void setCanEditPageProperties(boolean b) {
        flags.put("canEditPageProperties", b);
    }

    public void setCanEditPageTagUI(boolean b) {
        flags.put("canEditPageTagUI", b);
    }

    public void setCanEditSite(boolean b) {
        flags.put("canEditSite", b);
    }

    public void setCanCreateSite(boolean b) {
        flags.put("canCreateSite", b);
    }

    public void setCanEditSiteMap(boolean b) {
        flags.put("canEditSiteMap", b);
    }

    public void setCanEnableDisableSegment(boolean b) {
        flags.put("canEnableDisableSegment", b);
    }

    public void setCanSubmit(boolean b) {
        flags.put("canSubmit", b);
    }

    public void setCanEditSegment(boolean b) {
        flags.put("canEditSegment", b);
    }

    public void setCanEditContentRule(boolean b) {
        flags.put("canEditContentRule", b);
    }

    public void setCanEditTaxonomy(boolean b) {
        flags.put("canEditTaxonomy", b);
    }

    public String toString() {
        return label + " " + vpath + " id=" + nodeId + " site=" + siteName + " " + flags;
    }
}
