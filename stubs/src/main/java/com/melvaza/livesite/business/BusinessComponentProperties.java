// Stand-in for the host's site runtime API (not the real product): a runtime service the project builds but does not call.
package com.melvaza.livesite.business;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;

public class BusinessComponentProperties {
    public BusinessComponentProperties(LiveSiteContext context) {
    }
}
