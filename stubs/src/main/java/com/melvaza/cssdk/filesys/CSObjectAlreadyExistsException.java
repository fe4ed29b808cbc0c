// Stand-in for the host's content-server API (not the real product).
package com.melvaza.cssdk.filesys;

import com.melvaza.cssdk.common.CSException;

public class CSObjectAlreadyExistsException extends CSException {
    public CSObjectAlreadyExistsException(String message) {
        super(message);
    }
}
