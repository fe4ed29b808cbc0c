// Stand-in for the host's site runtime API (not the real product): one user's editing preferences:
// preview site per template, open workareas, sites and site-map nodes, and the grid settings.
package com.melvaza.livesite.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Preferences implements Serializable {
    private final Map<String, String> previewSites = new HashMap<String, String>();
    private final Map<String, Boolean> workareas = new HashMap<String, Boolean>();
    private final Map<String, Boolean> worksInProgress = new HashMap<String, Boolean>();
    private final Set<String> openSiteMapNodes = new LinkedHashSet<String>();
    private boolean showGrid;
    private int gridSize = 10;
    private boolean showResolutionGuideLines;

    /** The preview site chosen for a template; null when none was chosen. */
    public String getPreviewSiteVPath(String templateVPath, boolean unused) {
        return previewSites.get(templateVPath);
    }

    public void setPreviewSiteVPath(String templateVPath, String siteVPath) {
        previewSites.put(templateVPath, siteVPath);
    }

    /** Area vpath to expanded (true) or closed (false). */
    public Map getMyWorkareasPreference() {
        return workareas;
    }

    /** Site folder vpath to expanded (true) or closed (false). */
    public Map getMyWorksInProgressPreference() {
        return worksInProgress;
    }

    public boolean containsSiteMapNode(String nodeId) {
        return openSiteMapNodes.contains(nodeId);
    }

    public void setSiteMapNodeOpen(String nodeId) {
        openSiteMapNodes.add(nodeId);
    }

    /** The open nodes are kept as they are; nothing to bring in line here. */
    public void syncSiteMapTree() {
    }

    public boolean getShowGrid() {
        return showGrid;
    }

    public int getGridSize() {
        return gridSize;
    }

    public boolean getShowResolutionGuideLines() {
        return showResolutionGuideLines;
    }
}
