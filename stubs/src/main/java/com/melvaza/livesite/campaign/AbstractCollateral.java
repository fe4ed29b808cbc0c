// Stand-in for the host's campaign API (not the real product): the content a channel publishes.
package com.melvaza.livesite.campaign;

public abstract class AbstractCollateral {
}
