// Stand-in for the host's content-server API (not the real product): how text is compared.
package com.melvaza.cssdk.common.query;

public enum CSAttributeCase {
    DEFAULT, IGNORE
}
