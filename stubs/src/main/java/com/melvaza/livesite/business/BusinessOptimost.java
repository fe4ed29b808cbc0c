// Stand-in for the host's site runtime API (not the real product): the link to an outside testing
// service for page variants; none is connected, so there is no experiment model to keep in step.
package com.melvaza.livesite.business;

import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.util.TempPage;

public class BusinessOptimost {
    public BusinessOptimost(LiveSiteContext context) {
    }

    public void updateOptimostExperimentModel(TempPage page, Site site, String vpath) {
    }

    public void removeDeletedComponents(Page page, Site site) {
    }
}
