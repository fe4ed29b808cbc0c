// Stand-in for the host's site runtime API (not the real product): settings of the content server
// the runtime works with. The admin server's name is the system property livesite.admin.server
// (default "localhost").
package com.melvaza.livesite.util;

import com.melvaza.cssdk.common.CSClient;

public class TeamsiteConfig {
    /** The client the runtime acts through; the settings here need nothing from it. */
    public static void init(CSClient client) {
    }

    public static String getAdminServer() {
        return System.getProperty("livesite.admin.server", "localhost");
    }
}
