// Stand-in for the host's site runtime API (not the real product): a workarea in the "my workareas"
// portlet, with its site folders and whether it is shown expanded.
package com.melvaza.livesite.iw.portlet;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.filesys.CSArea;

public class MyWorkareaBean {
    private CSArea area;
    private boolean expanded;
    private final List siteDirs = new ArrayList();

    public CSArea getArea() {
        return area;
    }

    public void setArea(CSArea area) {
        this.area = area;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List getSiteDirs() {
        return siteDirs;
    }

    public String toString() {
        return area + (expanded ? " (expanded) " : " (closed) ") + siteDirs;
    }
}
