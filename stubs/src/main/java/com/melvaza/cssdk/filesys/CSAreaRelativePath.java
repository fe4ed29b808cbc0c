// Stand-in for the host's content-server API (not the real product): a path inside a workarea or staging.
package com.melvaza.cssdk.filesys;

public class CSAreaRelativePath {
    private final String path;

    public CSAreaRelativePath(String path) {
        this.path = path;
    }

    public String toString() {
        return path;
    }
}
