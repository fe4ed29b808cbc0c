// Stand-in for the host's content-server API (not the real product): a comparison.
package com.melvaza.cssdk.common.query;

public enum CSOperator {
    EQUALS, NOT_EQUALS
}
