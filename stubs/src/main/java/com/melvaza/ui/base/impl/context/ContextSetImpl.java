// Stand-in for the host's UI framework API (not the real product): a plain list of contexts.
package com.melvaza.ui.base.impl.context;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.ui.base.context.ContextSet;

public class ContextSetImpl implements ContextSet {
    private final List<Object> contexts = new ArrayList<Object>();

    public void add(Object context) {
        contexts.add(context);
    }

    public Object[] getAllContexts() {
        return contexts.toArray();
    }
}
