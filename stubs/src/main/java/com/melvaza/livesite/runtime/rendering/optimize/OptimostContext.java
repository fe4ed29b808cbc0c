// Stand-in for the host's site runtime API (not the real product): the variant a page test asks for;
// no outside testing service is connected, so it carries only its name.
package com.melvaza.livesite.runtime.rendering.optimize;

import java.io.Serializable;

public class OptimostContext implements Serializable {
    private String variant;

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }
}
