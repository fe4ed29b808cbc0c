// Stand-in for the host's content-server API (not the real product): opens client sessions on
// the content store. Sign-in is the host's; this stand-in opens a session for any user.
package com.melvaza.cssdk.factory;

import java.util.Locale;
import java.util.Properties;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public class CSFactory {
    private final Properties properties;

    private CSFactory(Properties properties) {
        this.properties = properties;
    }

    public static CSFactory getFactory(Properties properties) {
        return new CSFactory(properties);
    }

    public CSClient getClient(String user, String role, String password, Locale locale, String application, String serverName) throws CSException {
        return new CSClient(user);
    }
}
