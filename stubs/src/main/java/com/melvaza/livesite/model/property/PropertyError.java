// Stand-in for the host's site-runtime API (not the real product): a validation error: the names of the
// entries concerned and a message key.
package com.melvaza.livesite.model.property;

import java.util.Arrays;

public class PropertyError {
    private final String[] names;
    private final String key;

    public PropertyError(String[] names, String key) {
        this.names = names;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return key + Arrays.toString(names);
    }
}
