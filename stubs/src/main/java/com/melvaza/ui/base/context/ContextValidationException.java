// Stand-in for the host's UI framework API (not the real product): a context could not be created.
package com.melvaza.ui.base.context;

public class ContextValidationException extends Exception {
    public ContextValidationException(String message) {
        super(message);
    }
}
