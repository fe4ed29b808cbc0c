// Stand-in for the host's site runtime API (not the real product): one entry of a file browser list,
// ordered by name, then vpath.
package com.melvaza.livesite.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileListItem implements Comparable, Serializable {
    private String vpath;
    private String name;
    private String previewVpath;
    private String description;
    private String fixedLayoutCanvasPath;
    private boolean directory;
    private boolean isMobile;
    private final Map<String, String> extendedAttributes = new LinkedHashMap<String, String>();

    public String getVpath() {
        return vpath;
    }

    public void setVpath(String vpath) {
        this.vpath = vpath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreviewVpath(String previewVpath) {
        this.previewVpath = previewVpath;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFixedLayoutCanvasPath() {
        return fixedLayoutCanvasPath;
    }

    public void setFixedLayoutCanvasPath(String fixedLayoutCanvasPath) {
        this.fixedLayoutCanvasPath = fixedLayoutCanvasPath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public boolean getIsMobile() {
        return isMobile;
    }

    public void setIsMobile(boolean isMobile) {
        this.isMobile = isMobile;
    }

    public void setExtendedAttributes(String name, String value) {
        extendedAttributes.put(name, value);
    }

    public int compareTo(Object o) {
        FileListItem other = (FileListItem) o;
        int c = String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
        return c != 0 ? c : String.valueOf(vpath).compareTo(String.valueOf(other.vpath));
    }

    public String toString() {
        return (directory ? "dir " : "file ") + vpath;
    }
}
