// Stand-in for the host's content-server API (not the real product): a failed store operation.
package com.melvaza.cssdk.common;

public class CSException extends Exception {
    public CSException(String message) {
        super(message);
    }

    public CSException(String message, Throwable cause) {
        super(message, cause);
    }
}
