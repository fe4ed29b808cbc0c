// Stand-in for the host's content-server API (not the real product): a standard attribute (name, vpath, kind) or an extended one.
package com.melvaza.cssdk.common.query;

public enum CSInfoType {
    STANDARD, EXTENDED
}
