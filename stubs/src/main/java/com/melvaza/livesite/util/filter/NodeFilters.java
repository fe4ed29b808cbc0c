// Stand-in for the host's site runtime API (not the real product): filters that keep the simple
// files of one kind: images (by extension), components, templates, and data records (files with the
// attribute TeamSite/Templating/DCR/Type).
package com.melvaza.livesite.util.filter;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.NodeFilter;

public class NodeFilters {
    public static final NodeFilter IMAGE_FILTER = new Kind("(?i).*\\.(gif|jpe?g|png|bmp|svg|webp)", null);
    public static final NodeFilter COMPONENT_FILTER = new Kind(".*\\.component", null);
    public static final NodeFilter TEMPLATE_FILTER = new Kind(".*\\.template", null);
    public static final NodeFilter DCR_FILTER = new Kind(".*", "TeamSite/Templating/DCR/Type");

    private static class Kind implements NodeFilter {
        private final String namePattern;
        private final String attribute;

        Kind(String namePattern, String attribute) {
            this.namePattern = namePattern;
            this.attribute = attribute;
        }

        public CSNode[] filter(CSNode[] nodes, boolean recursive) throws CSException {
            List<CSNode> kept = new ArrayList<CSNode>();
            for (CSNode n : nodes) {
                if (n.getKind() == 2 && recursive) {
                    for (CSNode c : filter(n.getChildren(), true)) {
                        kept.add(c);
                    }
                } else if (n instanceof CSSimpleFile && n.getName().matches(namePattern)
                        && (attribute == null || ((CSSimpleFile) n).getExtendedAttribute(attribute) != null)) {
                    kept.add(n);
                }
            }
            return kept.toArray(new CSNode[kept.size()]);
        }
    }
}
