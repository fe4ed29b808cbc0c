// Stand-in for the host's translation API (not the real product): an object could not be made from its source.
package com.melvaza.ui.teamsite.g11n.translation;

public class InstantiationFailureException extends Exception {
    public InstantiationFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
