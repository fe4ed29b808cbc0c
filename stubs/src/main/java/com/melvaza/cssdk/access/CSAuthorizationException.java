// Stand-in for the host's content-server API (not the real product).
package com.melvaza.cssdk.access;

import com.melvaza.cssdk.common.CSException;

public class CSAuthorizationException extends CSException {
    public CSAuthorizationException(String message) {
        super(message);
    }
}
