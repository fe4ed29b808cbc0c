// Stand-in for the host's site runtime API (not the real product): the positions of a page's
// components as the editor posts them, per component id (0 when not given).
package com.melvaza.livesite.web.site.form;

import java.util.HashMap;
import java.util.Map;

public class PageEditForm {
    private String vpath;
    private String[] componentIDs = new String[0];
    private final Map<String, Number[]> positions = new HashMap<String, Number[]>();

    public String getVpath() {
        return vpath;
    }

    public void setVpath(String vpath) {
        this.vpath = vpath;
    }

    public String[] getComponentIDs() {
        return componentIDs;
    }

    public void setComponentIDs(String[] componentIDs) {
        this.componentIDs = componentIDs;
    }

    /** The values posted for one component. */
    public void setPosition(String id, long width, double widthPercent, long height, long top, long left, long zIndex) {
        positions.put(id, new Number[] { width, widthPercent, height, top, left, zIndex });
    }

    private Number get(String id, int i) {
        Number[] p = positions.get(id);
        return p == null ? Long.valueOf(0) : p[i];
    }

    public long getWidth(String id) {
        return get(id, 0).longValue();
    }

    public double getWidthPercent(String id) {
        return get(id, 1).doubleValue();
    }

    public long getHeight(String id) {
        return get(id, 2).longValue();
    }

    public long getTop(String id) {
        return get(id, 3).longValue();
    }

    public long getLeft(String id) {
        return get(id, 4).longValue();
    }

    public long getZIndex(String id) {
        return get(id, 5).longValue();
    }
}
