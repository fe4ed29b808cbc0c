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

    /** A null value given to CSSimpleFile.setExtendedAttributes removes the attribute. */
    public String getValue() {
        return value;
    }
}
