// Stand-in for the host's content-server API (not the real product): the result of a file search.
package com.melvaza.cssdk.common;

import java.util.Iterator;
import java.util.List;

public class CSIterator {
    private final List<?> items;
    private final Iterator<?> it;

    public CSIterator(List<?> items) {
        this.items = items;
        this.it = items.iterator();
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Object next() {
        return it.next();
    }

    public int getTotalSize() {
        return items.size();
    }
}
