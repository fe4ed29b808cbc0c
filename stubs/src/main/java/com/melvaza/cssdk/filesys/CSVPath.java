// Stand-in for the host's content-server API (not the real product): a path in the content store.
// Grammar: [//server]/<store>/<branch>[/<sub-branch>...]/(WORKAREA/<name>|STAGING)[/<area-relative path>].
// A string that names no area is taken as area-relative text.
package com.melvaza.cssdk.filesys;

public class CSVPath {
    private final String server;
    private final String path;
    private final String[] segments;
    private final int areaEnd; // number of segments up to and including the area, or -1

    public CSVPath(String vpath) {
        String p = vpath.replace('\\', '/');
        String srv = null;
        if (p.startsWith("//")) {
            int slash = p.indexOf('/', 2);
            srv = slash < 0 ? p.substring(2) : p.substring(2, slash);
            p = slash < 0 ? "/" : p.substring(slash);
        }
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        server = srv;
        path = p;
        String trimmed = p.startsWith("/") ? p.substring(1) : p;
        segments = trimmed.length() == 0 ? new String[0] : trimmed.split("/");
        int end = -1;
        if (p.startsWith("/")) {
            for (int i = 2; i < segments.length && end < 0; i++) {
                if (segments[i].equals("STAGING")) {
                    end = i + 1;
                } else if (segments[i].equals("WORKAREA") && i + 1 < segments.length) {
                    end = i + 2;
                }
            }
        }
        areaEnd = end;
    }

    private CSVPath prefix(int count) {
        StringBuilder sb = new StringBuilder(server == null ? "" : "//" + server);
        for (int i = 0; i < count; i++) {
            sb.append('/').append(segments[i]);
        }
        return new CSVPath(sb.length() == 0 ? "/" : sb.toString());
    }

    private int branchEnd() {
        if (areaEnd > 0) {
            return segments[areaEnd - 1].equals("STAGING") ? areaEnd - 1 : areaEnd - 2;
        }
        return path.startsWith("/") && segments.length >= 2 ? segments.length : -1;
    }

    /** The path without the server part, as it maps below the store root. */
    public CSVPath getPathNoServer() {
        return new CSVPath(path);
    }

    public CSVPath getArea() {
        return areaEnd < 0 ? null : prefix(areaEnd);
    }

    public CSVPath getBranch() {
        int end = branchEnd();
        return end < 0 ? null : prefix(end);
    }

    public CSVPath getStore() {
        return path.startsWith("/") && segments.length > 0 ? prefix(1) : null;
    }

    public CSVPath getParentPath() {
        return segments.length == 0 ? null : prefix(segments.length - 1);
    }

    public CSVPath concat(String child) {
        String c = child.startsWith("/") ? child.substring(1) : child;
        return new CSVPath(toString() + (toString().endsWith("/") ? "" : "/") + c);
    }

    public CSAreaRelativePath getAreaRelativePath() {
        if (areaEnd < 0) {
            return new CSAreaRelativePath(path);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = areaEnd; i < segments.length; i++) {
            sb.append(sb.length() == 0 ? "" : "/").append(segments[i]);
        }
        return new CSAreaRelativePath(sb.toString());
    }

    /** True when the other path is this one or lies below it. */
    public boolean contains(CSVPath other) {
        return other.path.equals(path) || other.path.startsWith(path.endsWith("/") ? path : path + "/");
    }

    public String getName() {
        return segments.length == 0 ? "" : segments[segments.length - 1];
    }

    public String getExtension() {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public String getStoreName() {
        return path.startsWith("/") && segments.length > 0 ? segments[0] : null;
    }

    public String getBranchName() {
        int end = branchEnd();
        return end < 1 ? null : segments[end - 1];
    }

    public String getAreaName() {
        return areaEnd < 0 ? null : segments[areaEnd - 1];
    }

    public String toString() {
        return (server == null ? "" : "//" + server) + path;
    }

    public boolean equals(Object o) {
        return o instanceof CSVPath && ((CSVPath) o).path.equals(path);
    }

    public int hashCode() {
        return path.hashCode();
    }
}
