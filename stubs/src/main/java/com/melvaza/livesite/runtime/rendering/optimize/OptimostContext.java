// Stand-in for the host's site runtime API (not the real product): the variant a page test asks for;
// no outside testing service is connected, so it carries nothing.
package com.melvaza.livesite.runtime.rendering.optimize;

import java.io.Serializable;

public class OptimostContext implements Serializable {
}
