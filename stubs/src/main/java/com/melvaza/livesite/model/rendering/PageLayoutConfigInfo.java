// Stand-in for the host's site-runtime API (not the real product): a page's layout, free-style or
// fixed to a canvas (a canvas path such as "grid/3col.xml"), and whether it is the default page type.
package com.melvaza.livesite.model.rendering;

import java.io.Serializable;

public class PageLayoutConfigInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean defaultPageType;
    private String fixedLayoutCanvasPath;

    /** A free-style layout. */
    public PageLayoutConfigInfo(boolean defaultPageType) {
        this(defaultPageType, null);
    }

    /** Fixed to the canvas when its path is not empty, free-style otherwise. */
    public PageLayoutConfigInfo(boolean defaultPageType, String fixedLayoutCanvasPath) {
        this.defaultPageType = defaultPageType;
        this.fixedLayoutCanvasPath = fixedLayoutCanvasPath == null || fixedLayoutCanvasPath.length() == 0 ? null : fixedLayoutCanvasPath;
    }

    public boolean isFixedLayoutId() {
        return fixedLayoutCanvasPath != null;
    }

    public boolean isDefaultPageType() {
        return defaultPageType;
    }

    public String getFixedLayoutCanvasPath() {
        return fixedLayoutCanvasPath;
    }

    /** Gives the target the source's layout (fixed or free-style, and the canvas). */
    public static void calcLayoutConfigInfo(PageLayoutConfigInfo source, PageLayoutConfigInfo target) {
        target.fixedLayoutCanvasPath = source.fixedLayoutCanvasPath;
    }
}
