// Stand-in for the host's site-runtime API (not the real product): a segment rule, known by a stable
// id and its rule name; label and description come from the rule file when loaded.
package com.melvaza.livesite.model.rule;

import java.io.Serializable;

public class Segment implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The segment every site map has: the site's own tree, shown to everyone. */
    public static final Segment DEFAULT = new Segment("default", "default");

    private final String id;
    private String name;
    private String label;
    private String description;

    public Segment(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The label, or the last part of the rule name when none was loaded. */
    public String getLabel() {
        return label != null ? label : name.substring(name.lastIndexOf('/') + 1);
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean equals(Object o) {
        return o instanceof Segment && ((Segment) o).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return name;
    }
}
