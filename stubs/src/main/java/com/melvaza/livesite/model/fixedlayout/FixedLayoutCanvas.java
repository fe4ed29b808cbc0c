// Stand-in for the host's site-runtime API (not the real product): a fixed-layout canvas, its areas
// in order and its CSS, which is either inlined in the page or kept in a stylesheet file.
package com.melvaza.livesite.model.fixedlayout;

import java.util.List;

public class FixedLayoutCanvas {
    private final List<FixedLayoutArea> areas;
    private final String css;
    private final boolean inlineCss;

    public FixedLayoutCanvas(List<FixedLayoutArea> areas, String css, boolean inlineCss) {
        this.areas = areas;
        this.css = css;
        this.inlineCss = inlineCss;
    }

    public List<FixedLayoutArea> getAreas() {
        return areas;
    }

    public String getCss() {
        return css;
    }

    public boolean getInlineCss() {
        return inlineCss;
    }
}
