// Stand-in for the host's globalization API (not the real product): a localization step failed.
package com.melvaza.ui.teamsite.g11n;

public class GlobalizationException extends Exception {
    public GlobalizationException(String message) {
        super(message);
    }
}
