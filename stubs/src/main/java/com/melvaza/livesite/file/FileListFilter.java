// Stand-in for the host's site runtime API (not the real product): keeps folders and the simple files
// that fileMatches accepts (by default, those the wrapped filter keeps); recursive adds what the
// folders hold.
package com.melvaza.livesite.file;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.util.NodeFilter;

public class FileListFilter implements NodeFilter {
    private final NodeFilter filter;

    public FileListFilter(NodeFilter filter) {
        this.filter = filter;
    }

    public CSNode[] filter(CSNode[] nodes, boolean recursive) throws CSException {
        List<CSNode> kept = new ArrayList<CSNode>();
        for (CSNode n : nodes) {
            if (n.getKind() == 2) {
                kept.add(n);
                if (recursive) {
                    for (CSNode c : filter(n.getChildren(), true)) {
                        kept.add(c);
                    }
                }
            } else if (n instanceof CSSimpleFile && fileMatches((CSSimpleFile) n)) {
                kept.add(n);
            }
        }
        return kept.toArray(new CSNode[kept.size()]);
    }

    protected boolean fileMatches(CSSimpleFile file) throws CSException {
        return filter.filter(new CSNode[] { file }, false).length > 0;
    }
}
