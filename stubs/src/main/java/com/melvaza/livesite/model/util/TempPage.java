// Stand-in for the host's site-runtime API (not the real product): a session's working copy of a page with
// its undo history. Each snapshot is the page's XML; undo and redo move the current snapshot, and a new
// snapshot drops the ones after the current. The fields that are not in the XML (vpath, site, checksum,
// version, name, owner, mobile flag) are kept beside the snapshots.
package com.melvaza.livesite.model.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageConverter;

public class TempPage implements Serializable {
    private static final long serialVersionUID = 1L;
    private transient Page page;
    private final List<String> snapshots = new ArrayList<String>();
    private final List<String> actions = new ArrayList<String>();
    private int cur = -1;
    private int max = -1;
    private String vpath, siteVpath, checksum, name, owner;
    private long version;
    private boolean mobile;

    public TempPage(Page page) {
        setPage(page);
    }

    /** The page the next snapshot is taken of. */
    public void setPage(Page page) {
        this.page = page;
        vpath = page.getVPath();
        siteVpath = page.getSiteVPath();
        checksum = page.getChecksum();
        name = page.getName();
        owner = page.getOwner();
        version = page.getVersion();
        mobile = page.getIsMobile();
    }

    /** Stores the page as the snapshot after the current one, which becomes the last. */
    public void incrementSnapshot() {
        setPage(page);
        cur++;
        while (snapshots.size() > cur) {
            snapshots.remove(snapshots.size() - 1);
            actions.remove(actions.size() - 1);
        }
        snapshots.add(PageConverter.convertPageToXML(page));
        actions.add(page.getAction() == null ? null : page.getAction() + " " + page.getActionIds());
        max = cur;
    }

    public int getCurSnapshot() {
        return cur;
    }

    public int getMaxSnapshot() {
        return max;
    }

    public void undo() {
        cur--;
    }

    public void redo() {
        cur++;
    }

    /** cur and max, and the actions that undo and redo would take back or repeat (when known). */
    public Map getSnapshotData() {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("cur", cur);
        data.put("max", max);
        if (cur > 0 && actions.get(cur) != null) {
            data.put("undoAction", actions.get(cur));
        }
        if (cur < max && actions.get(cur + 1) != null) {
            data.put("redoAction", actions.get(cur + 1));
        }
        return data;
    }

    /** A fresh copy of the current snapshot, or null before the first one. */
    public Page getPage(String pageVpath) {
        if (cur < 0) {
            return null;
        }
        Page p = PageConverter.convertXMLToPage(snapshots.get(cur));
        p.setVPath(vpath);
        p.setSiteVPath(siteVpath);
        p.setChecksum(checksum);
        p.setName(name);
        p.setOwner(owner);
        p.setVersion(version);
        p.setIsMobile(mobile);
        return p;
    }

    public String getSiteVpath() {
        return siteVpath;
    }

    /** The current snapshot's XML. */
    public String getPageXML() {
        return cur < 0 ? PageConverter.convertPageToXML(page) : snapshots.get(cur);
    }
}
