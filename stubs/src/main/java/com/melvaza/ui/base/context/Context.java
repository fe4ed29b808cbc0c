// Stand-in for the host's UI framework API (not the real product): a context object the framework
// creates per caller and binds to the caller's scopes.
package com.melvaza.ui.base.context;

import java.io.Serializable;

public interface Context extends Serializable {
    void create(String id, ScopeAccess scope) throws ContextValidationException;

    boolean doBeanInitialize();

    /** The scopes of the current request: the user's session and the request itself. */
    interface ScopeAccess {
        SessionScope getSessionScope();

        RequestScope getRequestScope();
    }

    interface SessionScope {
        Object getAttribute(String name);

        void setAttribute(String name, Object value);
    }

    interface RequestScope {
        Object getAttribute(String name);

        /** The owner (may be null) groups attributes set by one component. */
        void setAttribute(Object owner, String name, Object value);
    }
}
