// Stand-in for the host's content-server API (not the real product): one sort key of a query.
package com.melvaza.cssdk.common.query;

public class CSOrderAttribute {
    final String name;
    final boolean ascending;

    public CSOrderAttribute(String name, Object type, Object dataType, Object attributeCase, Object unused, boolean ascending) {
        this.name = name;
        this.ascending = ascending;
    }
}
