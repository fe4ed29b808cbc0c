// Stand-in for the host's content-server API (not the real product): an attribute a query selects.
package com.melvaza.cssdk.common.query;

public class CSSelectorAttribute {
    private final String name;

    public CSSelectorAttribute(String name, Object type, Object dataType, int length) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
