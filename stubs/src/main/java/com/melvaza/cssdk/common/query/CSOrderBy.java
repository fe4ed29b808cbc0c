// Stand-in for the host's content-server API (not the real product): the sort keys of a query.
package com.melvaza.cssdk.common.query;

public class CSOrderBy {
    final CSOrderAttribute[] attributes;

    public CSOrderBy(CSOrderAttribute[] attributes) {
        this.attributes = attributes;
    }
}
