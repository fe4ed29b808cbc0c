// Stand-in for the host's site runtime API (not the real product): settings of the content server
// the runtime works with. The admin server's name is the system property livesite.admin.server
// (default "localhost").
package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSClient;

public class TeamsiteConfig {
    private static CSClient masterClient;

    /** Remembers the client the runtime acts through. */
    public static void init(CSClient client) {
        masterClient = client;
    }

    public static CSClient getMasterClient() {
        return masterClient;
    }

    public static String getAdminServer() {
        return System.getProperty("livesite.admin.server", "localhost");
    }
}
