// Stand-in for the host's site-runtime API (not the real product): the details of one site-map node.
package com.melvaza.livesite.model.sitemap;

import java.io.Serializable;

public class SiteMapNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String label;
    private String description;
    private String page;
    private String alias;
    private String target;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The linked page, relative to the site folder and without extension. */
    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String toString() {
        return id + " " + label + (page == null ? "" : " -> " + page);
    }
}
