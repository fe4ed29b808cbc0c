// Stand-in for the host's site-runtime API (not the real product): something a page depends on: a file
// (by area-relative path) or its site (by vpath).
package com.melvaza.livesite.model;

import java.io.Serializable;

public class DependentURI implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum TYPE { FILE, SITE }

    private final TYPE type;
    private final String uri;

    public DependentURI(TYPE type, String uri) {
        this.type = type;
        this.uri = uri;
    }

    public static DependentURI createFileURI(String path) {
        return new DependentURI(TYPE.FILE, path);
    }

    public boolean isType(TYPE t) {
        return type == t;
    }

    public String getUri() {
        return uri;
    }

    public String toString() {
        return type + ":" + uri;
    }

    public boolean equals(Object o) {
        return o instanceof DependentURI && toString().equals(o.toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }
}
