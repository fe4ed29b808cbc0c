// Stand-in for the host's site-runtime API (not the real product): one edit of a site map, with the
// parent ids (UI form) whose children it changed and whether it dropped duplicate aliases.
package com.melvaza.livesite.model.sitemap;

import java.util.Collection;
import java.util.LinkedHashSet;

public abstract class SiteMapOperation {
    final Collection<String> touched = new LinkedHashSet<String>();
    boolean duplicateAliasesRemoved;

    public Collection<String> getTouchedParentNodeIds() {
        return touched;
    }

    public boolean hasDuplicateAliasesRemoved() {
        return duplicateAliasesRemoved;
    }

    /** New details for a node and the nodes linked with it. */
    public static class Update extends SiteMapOperation {
        final SiteMapNode details;
        final String nodeId;

        public Update(SiteMapNode details, String nodeId) {
            this.details = details;
            this.nodeId = nodeId;
        }
    }

    /** A node (position -1: last) placed under another node or a segment; also Copy's shape. */
    public static class Move extends SiteMapOperation {
        final String nodeId;
        final String targetId;
        final int position;

        public Move(String nodeId, String targetId, int position) {
            this.nodeId = nodeId;
            this.targetId = targetId;
            this.position = position;
        }
    }

    public static class Copy extends Move {
        public Copy(String nodeId, String targetId, int position) {
            super(nodeId, targetId, position);
        }
    }

    public static class Create extends SiteMapOperation {
        final SiteMapNode details;
        final String targetId;
        final int position;

        public Create(SiteMapNode details, String targetId, int position) {
            this.details = details;
            this.targetId = targetId;
            this.position = position;
        }
    }

    public static class Delete extends SiteMapOperation {
        final String nodeId;

        public Delete(String nodeId) {
            this.nodeId = nodeId;
        }
    }
}
