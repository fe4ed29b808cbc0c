// Stand-in for the host's site runtime API (not the real product): looks messages up in the
// resource bundle named by the system property livesite.messages (default
// "livesite-messages"); a key it does not know is given back as it is.
package com.melvaza.livesite.common.struts;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.melvaza.ui.base.context.ContextSet;

public class MessageResourcesHelper {
    public MessageResourcesHelper(ContextSet contexts) {
    }

    public String getMessage(String key) {
        try {
            return ResourceBundle.getBundle(System.getProperty("livesite.messages", "livesite-messages")).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
