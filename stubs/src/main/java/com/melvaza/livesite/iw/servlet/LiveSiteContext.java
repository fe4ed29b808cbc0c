// Stand-in for the host's site runtime API (not the real product): the runtime's context for one
// content-store client, handed to the runtime's own business classes. The site business layer
// itself is the project's LiveSiteContextUPS: stand-ins that need it build one with
// LiveSiteContextUPS.getInstance(getCSClient()) rather than copying it here.
package com.melvaza.livesite.iw.servlet;

import com.melvaza.cssdk.common.CSClient;

public class LiveSiteContext {
    private final CSClient client;

    protected LiveSiteContext(CSClient client) {
        this.client = client;
    }

    public static LiveSiteContext getInstance(CSClient client) {
        return new LiveSiteContext(client);
    }

    public CSClient getCSClient() {
        return client;
    }
}
