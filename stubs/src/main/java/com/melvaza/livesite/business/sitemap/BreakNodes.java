// Stand-in for the host's site-runtime API (not the real product): the linked nodes an edit changes
// and those it leaves, which lose their linkage.
package com.melvaza.livesite.business.sitemap;

import java.util.LinkedHashSet;
import java.util.Set;

public class BreakNodes {
    private final Set<String> modifyNodes = new LinkedHashSet<String>();
    private final Set<String> nonModifyNodes = new LinkedHashSet<String>();

    public Set<String> getModifyNodes() {
        return modifyNodes;
    }

    public Set<String> getNonModifyNodes() {
        return nonModifyNodes;
    }

    public boolean requiresBreakLinkage() {
        return !nonModifyNodes.isEmpty();
    }
}
