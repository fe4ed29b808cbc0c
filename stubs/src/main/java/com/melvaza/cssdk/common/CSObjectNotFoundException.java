// Stand-in for the host's content-server API (not the real product).
package com.melvaza.cssdk.common;

public class CSObjectNotFoundException extends CSException {
    public CSObjectNotFoundException(String message) {
        super(message);
    }
}
