// Stand-in for the host's preview API (not the real product): what a preview server needs to
// render a page again later (session, user, page, site, mode, ...). Stored by Java serialization.
package com.melvaza.livesite.iw.servlet.preview.seed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;

public class Seed implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final Collection segments = new ArrayList();
    private String csClientSession;
    private String csUserName;
    private String vpath;
    private Site site;
    private PreviewModes mode;
    private String refererUrl;
    private String componentId;
    private String template;
    private String injectionMode;
    private OptimostContext optimostContext;
    private PageGeneration pageGeneration;
    private HashMap requestParameterMap;

    public String getId() { return id; }
    public Collection getSegments() { return segments; }
    public String getCSClientSession() { return csClientSession; }
    public void setCSClientSession(String session) { this.csClientSession = session; }
    public String getCSUserName() { return csUserName; }
    public void setCSUserName(String userName) { this.csUserName = userName; }
    public String getVPath() { return vpath; }
    public void setVPath(String vpath) { this.vpath = vpath; }
    public Site getSite() { return site; }
    public void setSite(Site site) { this.site = site; }
    public PreviewModes getMode() { return mode; }
    public void setMode(PreviewModes mode) { this.mode = mode; }
    public void setRefererUrl(String refererUrl) { this.refererUrl = refererUrl; }
    public String getComponentId() { return componentId; }
    public void setComponentId(String componentId) { this.componentId = componentId; }
    public void setTemplate(String template) { this.template = template; }
    public void setInjectionMode(String injectionMode) { this.injectionMode = injectionMode; }
    public void setOptimostContext(OptimostContext optimostContext) { this.optimostContext = optimostContext; }
    public PageGeneration getPageGeneration() { return pageGeneration; }
    public void setPageGeneration(PageGeneration pageGeneration) { this.pageGeneration = pageGeneration; }

    /** The map is copied; null is kept as null. */
    public void setRequestParameterMap(Map map) {
        this.requestParameterMap = map == null ? null : new HashMap(map);
    }

    public String toString() {
        return "Seed[" + id + ", mode=" + mode + ", vpath=" + vpath + ", user=" + csUserName + ", session="
                + csClientSession + ", component=" + componentId + ", template=" + template + ", injection="
                + injectionMode + ", segments=" + segments.size() + ", referer=" + refererUrl + ", parameters="
                + requestParameterMap + "]";
    }
}
