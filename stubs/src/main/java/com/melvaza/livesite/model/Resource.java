// Stand-in for the host's site-runtime API (not the real product): a script or stylesheet a site or page
// includes. Equal by path only, so a page's override finds the site's copy.
package com.melvaza.livesite.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.livesite.model.page.PageProperties;

public class Resource implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String TYPE_JAVASCRIPT = "javascript";
    public static final String TYPE_CSS = "css";
    private final String path;
    private final String type;
    private final boolean siteResource;
    private final boolean enabled;

    public Resource(String path, String type, boolean siteResource, boolean enabled) {
        this.path = path;
        this.type = type;
        this.siteResource = siteResource;
        this.enabled = enabled;
    }

    public String getPath() {
        return path;
    }

    public String getType() {
        return type;
    }

    public boolean getIsSiteResource() {
        return siteResource;
    }

    public boolean getIsEnabled() {
        return enabled;
    }

    public boolean getIsTypeJavascript() {
        return TYPE_JAVASCRIPT.equals(type);
    }

    public Element toElement() {
        Element e = DocumentHelper.createElement("Resource");
        e.addAttribute("path", path).addAttribute("type", type);
        e.addAttribute("site", String.valueOf(siteResource)).addAttribute("enabled", String.valueOf(enabled));
        return e;
    }

    public static Resource fromElement(Element e) {
        return new Resource(e.attributeValue("path"), e.attributeValue("type"),
                            Boolean.parseBoolean(e.attributeValue("site")), Boolean.parseBoolean(e.attributeValue("enabled")));
    }

    /**
     * The site's resources, each as the page overrides it, that are enabled, followed by the
     * page's own enabled resources.
     */
    public static List getEnabledResources(Site site, PageProperties properties) {
        List<Resource> result = new ArrayList<Resource>();
        List pageResources = properties.getResources() == null ? new ArrayList() : properties.getResources();
        List siteResources = site == null || site.getResources() == null ? new ArrayList() : site.getResources();
        for (Object o : siteResources) {
            int i = pageResources.indexOf(o);
            Resource r = (Resource) (i >= 0 ? pageResources.get(i) : o);
            if (r.enabled) {
                result.add(r);
            }
        }
        for (Object o : pageResources) {
            Resource r = (Resource) o;
            if (!r.siteResource && r.enabled && !result.contains(r)) {
                result.add(r);
            }
        }
        return result;
    }

    public boolean equals(Object o) {
        return o instanceof Resource && path != null && path.equals(((Resource) o).path);
    }

    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
