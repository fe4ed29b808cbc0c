// Stand-in for the host's preview API (not the real product): the headers of the request behind a
// scope access; a request header is the request-scope attribute of the same name. Without a scope
// (no request) there are no headers.
package com.melvaza.livesite.iw.servlet.preview.seed;

import com.melvaza.ui.base.context.Context;

public class HeaderExposedScopeAccessRequestWrapper {
    private final Context.ScopeAccess scope;

    public HeaderExposedScopeAccessRequestWrapper(Context.ScopeAccess scope) {
        this.scope = scope;
    }

    public String getHeader(String name) {
        return scope == null ? null : (String) scope.getRequestScope().getAttribute(name);
    }

    /** The Referer header. */
    public String getRefer() {
        return getHeader("Referer");
    }
}
