// Stand-in for the host's site-runtime API (not the real product): a loaded canvas with its canvas path.
package com.melvaza.livesite.model.fixedlayout;

public class FixedLayoutCanvasInfo {
    private final FixedLayoutCanvas canvas;
    private final String path;

    public FixedLayoutCanvasInfo(FixedLayoutCanvas canvas, String path) {
        this.canvas = canvas;
        this.path = path;
    }

    public FixedLayoutCanvas getCanvas() {
        return canvas;
    }

    public String getPath() {
        return path;
    }
}
