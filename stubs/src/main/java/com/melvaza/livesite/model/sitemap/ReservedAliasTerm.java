// Stand-in for the host's site-runtime API (not the real product): an alias reserved in an area, with
// the name and type ("segment", "node", "site", "siteName") of what holds it and, for a node, its id.
package com.melvaza.livesite.model.sitemap;

import java.io.Serializable;
import java.util.Objects;

public class ReservedAliasTerm implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String alias;
    private String name;
    private String type;
    private final String nodeId;

    public ReservedAliasTerm(String alias, String name, String type) {
        this(alias, name, type, null);
    }

    public ReservedAliasTerm(String alias, String name, String type, String nodeId) {
        this.alias = alias;
        this.name = name;
        this.type = type;
        this.nodeId = nodeId;
    }

    public String getAlias() {
        return alias;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNodeId() {
        return nodeId;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ReservedAliasTerm)) {
            return false;
        }
        ReservedAliasTerm t = (ReservedAliasTerm) o;
        return Objects.equals(alias, t.alias) && Objects.equals(name, t.name) && Objects.equals(type, t.type)
                && Objects.equals(nodeId, t.nodeId);
    }

    public int hashCode() {
        return Objects.hash(alias, name, type, nodeId);
    }

    public String toString() {
        return alias + " (" + type + " " + name + (nodeId == null ? "" : " " + nodeId) + ")";
    }
}
