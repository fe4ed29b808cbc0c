// Stand-in for the host's site runtime API (not the real product): selects nodes out of a listing.
package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;

public interface NodeFilter {
    /** The selected nodes, in their order; with recursive, matching nodes below the given folders too. */
    CSNode[] filter(CSNode[] nodes, boolean recursive) throws CSException;
}
