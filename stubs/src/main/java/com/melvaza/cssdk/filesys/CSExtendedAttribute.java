// Stand-in for the host's content-server API (not the real product): a named attribute of a file.
package com.melvaza.cssdk.filesys;

public class CSExtendedAttribute {
    private final String name;
    private final String value;

    public CSExtendedAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** Null when the file has no attribute of this name. */
    public String getValue() {
        return value;
    }
}
