// Stand-in for the host's content-server API (not the real product): a workflow variable.
package com.melvaza.cssdk.common;

public class CSNameValuePair {
    private final String name;
    private final String value;

    public CSNameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return name + "=" + value;
    }
}
