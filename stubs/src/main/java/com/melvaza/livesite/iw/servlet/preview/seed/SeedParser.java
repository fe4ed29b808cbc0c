// Stand-in for the host's preview API (not the real product): reads a seed request path
// .../<session>/<seed id>[_compid_<component id>](.seed|.gen|/). A request for one component
// (the component id in the path) is an ajax request.
package com.melvaza.livesite.iw.servlet.preview.seed;

public class SeedParser {
    private final String sessionId;
    private final String seedId;
    private final String componentId;

    public SeedParser(String path) {
        String p = path.replaceAll("[?#].*$", "").replaceAll("/+$", "");
        String seed = p.substring(p.lastIndexOf('/') + 1).replaceAll("\\.(seed|gen)$", "");
        String rest = p.substring(0, Math.max(0, p.lastIndexOf('/')));
        sessionId = rest.substring(rest.lastIndexOf('/') + 1);
        int marker = seed.indexOf("_compid_");
        seedId = marker < 0 ? seed : seed.substring(0, marker);
        componentId = marker < 0 ? null : seed.substring(marker + "_compid_".length());
    }

    public String getSessionId() { return sessionId; }
    public String getSeedId() { return seedId; }
    public String getComponentId() { return componentId; }

    public boolean isAjaxRequest() {
        return componentId != null;
    }

    public String toString() {
        return "session=" + sessionId + ", seed=" + seedId + ", component=" + componentId;
    }
}
