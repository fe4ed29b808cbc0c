// Stand-in for the host's site-runtime API (not the real product): attributes a page derives from its content.
package com.melvaza.livesite.model.page;

public class PageAttributes {
    private final String fixedLayoutCanvasPath;
    private final boolean external;

    public PageAttributes(String fixedLayoutCanvasPath, boolean external) {
        this.fixedLayoutCanvasPath = fixedLayoutCanvasPath;
        this.external = external;
    }

    /** Null for a free-style page. */
    public String getFixedLayoutCanvasPath() {
        return fixedLayoutCanvasPath;
    }

    public boolean isExternal() {
        return external;
    }
}
