// Stand-in for the host's site-runtime API (not the real product): a named area of a fixed-layout canvas.
package com.melvaza.livesite.model.fixedlayout;

public class FixedLayoutArea {
    private final String id;

    public FixedLayoutArea(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
