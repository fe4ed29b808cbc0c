// Stand-in for the host's site-runtime API (not the real product): the id convention of node-tree UI
// documents, "<type>:<id>" (types "segment" and "node").
package com.melvaza.livesite.model.nodetree;

public class ReadOnlyNodeTreeXml {
    public static final String SEGMENT = "segment";
    public static final String NODE = "node";

    /** The id without its type prefix; an id without one is returned unchanged. */
    public static String getNormalId(String uiId) {
        return uiId == null ? null : uiId.substring(uiId.indexOf(':') + 1);
    }

    public static String getUiId(String type, String id) {
        return type + ":" + getNormalId(id);
    }
}
