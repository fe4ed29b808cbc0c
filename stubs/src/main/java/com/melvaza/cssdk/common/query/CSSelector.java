// Stand-in for the host's content-server API (not the real product): the attributes a query selects; the store always hands back whole nodes.
package com.melvaza.cssdk.common.query;

import java.util.ArrayList;
import java.util.List;

public class CSSelector {
    private final List<CSSelectorAttribute> attributes = new ArrayList<CSSelectorAttribute>();

    public CSSelector(Object unused) {
    }

    public void addAttribute(CSSelectorAttribute attribute) {
        attributes.add(attribute);
    }
}
