// Stand-in for the host's site runtime API (not the real product): component files, mobile ones
// (attribute TeamSite/LiveSite/IsMobile "true") or the others, by mode.
package com.melvaza.livesite.file;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.util.filter.NodeFilters;

public class ComponentTypeFilter extends FileListFilter {
    public static final String MATCH_MOBILE_COMPONENTS = "-match-mobile-components-";

    private final boolean mobile;

    public ComponentTypeFilter(String mode) {
        super(NodeFilters.COMPONENT_FILTER);
        this.mobile = MATCH_MOBILE_COMPONENTS.equals(mode);
    }

    protected boolean fileMatches(CSSimpleFile file) throws CSException {
        return super.fileMatches(file)
                && mobile == Boolean.parseBoolean(NodeHelper.getStringEA(file, "TeamSite/LiveSite/IsMobile"));
    }
}
