// Stand-in for the host's UI framework API (not the real product): the contexts of one UI request.
package com.melvaza.ui.base.context;

public interface ContextSet {
    Object[] getAllContexts();
}
