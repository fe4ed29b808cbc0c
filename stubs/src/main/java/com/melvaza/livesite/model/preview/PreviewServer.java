// Stand-in for the host's preview model (not the real product): a preview application, known by
// its context path on the preview host (set in the Spring configuration).
package com.melvaza.livesite.model.preview;

public class PreviewServer {
    private String contextPath;

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }
}
