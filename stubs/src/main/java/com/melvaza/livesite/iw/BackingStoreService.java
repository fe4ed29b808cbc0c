// Stand-in for the host's site runtime API (not the real product): the content store a runtime
// application reads from; the Spring bean teamsite.BackingStoreService, when configured.
package com.melvaza.livesite.iw;

import com.melvaza.cssdk.common.CSClient;

public class BackingStoreService {
    private CSClient client;

    public CSClient getClient() {
        return client;
    }

    public void setClient(CSClient client) {
        this.client = client;
    }
}
