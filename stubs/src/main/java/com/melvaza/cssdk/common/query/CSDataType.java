// Stand-in for the host's content-server API (not the real product): the type of an attribute's value.
package com.melvaza.cssdk.common.query;

public enum CSDataType {
    STRING
}
