// Stand-in for the host's site runtime API (not the real product): the modified files of one site
// folder (or of no site, when the folder is null), ordered by the folder's vpath.
package com.melvaza.livesite.iw.portlet;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.filesys.CSDir;

public class SitePagesBean implements Comparable {
    private CSDir siteDir;
    private boolean expanded;
    private final List modifiedFiles = new ArrayList();

    public CSDir getSiteDir() {
        return siteDir;
    }

    public void setSiteDir(CSDir siteDir) {
        this.siteDir = siteDir;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public List getModifiedFiles() {
        return modifiedFiles;
    }

    public int compareTo(Object o) {
        return String.valueOf(siteDir).compareTo(String.valueOf(((SitePagesBean) o).siteDir));
    }

    public String toString() {
        return (siteDir == null ? "(no site)" : siteDir.toString()) + (expanded ? " (expanded) " : " (closed) ") + modifiedFiles;
    }
}
