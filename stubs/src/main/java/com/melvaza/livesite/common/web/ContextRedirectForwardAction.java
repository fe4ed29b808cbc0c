// Stand-in for the host's web API (not the real product): a redirect to a path of the web application.
package com.melvaza.livesite.common.web;

public class ContextRedirectForwardAction extends ForwardAction {
    public ContextRedirectForwardAction(String path) {
        super(path);
    }

    public boolean isRedirect() {
        return true;
    }
}
