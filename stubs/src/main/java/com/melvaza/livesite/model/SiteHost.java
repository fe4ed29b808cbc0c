// Stand-in for the host's site runtime API (not the real product): a host name a site answers to.
package com.melvaza.livesite.model;

import java.io.Serializable;

public class SiteHost implements Serializable {
    private final String hostName;

    public SiteHost(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }

    public String toString() {
        return hostName;
    }
}
