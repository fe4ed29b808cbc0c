// Stand-in for the host's site runtime API (not the real product): a label and a value, ordered by label, then value.
package com.melvaza.livesite.common.web;

import java.io.Serializable;

public class LabelValueBean implements Comparable, Serializable {
    private String label;
    private String value;

    public LabelValueBean(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int compareTo(Object o) {
        LabelValueBean other = (LabelValueBean) o;
        int c = compare(label, other.label);
        return c != 0 ? c : compare(value, other.value);
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int c = a.compareToIgnoreCase(b);
        return c != 0 ? c : a.compareTo(b);
    }

    public String toString() {
        return label + "=" + value;
    }
}
