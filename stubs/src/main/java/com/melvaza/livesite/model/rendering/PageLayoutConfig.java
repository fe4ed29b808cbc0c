// Stand-in for the host's site-runtime API (not the real product): a page layout with the loader of its canvas.
package com.melvaza.livesite.model.rendering;

import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvas;

public class PageLayoutConfig {
    private final PageLayoutConfigInfo info;
    private final CsFixedLayoutCanvasLoader loader;

    public PageLayoutConfig(PageLayoutConfigInfo info, CsFixedLayoutCanvasLoader loader) {
        this.info = info;
        this.loader = loader;
    }

    /** The canvas of a fixed layout; null for a free-style one. */
    public FixedLayoutCanvas getFixedLayoutCanvas() {
        return info.isFixedLayoutId() ? loader.load(info.getFixedLayoutCanvasPath()) : null;
    }
}
