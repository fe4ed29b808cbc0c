// Stand-in for the host's site runtime API (not the real product): the dependency index of assets
// (which site, page or site map uses which file). This store keeps no index, so registering and
// localizing dependencies record nothing and raise no errors.
package com.melvaza.livesite.business;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;

public class BusinessDependencyService {
    public BusinessDependencyService(LiveSiteContext context) {
    }

    /** The asset is a Site, Page or site map stored in the file. */
    public void registerDependency(Site site, Object asset, CSSimpleFile file) throws CSException {
    }

    public void registerDependency(Set uris, CSSimpleFile file) throws CSException {
    }

    public void createLocalizedDependencies(CSSimpleFile file, Locale locale, GlobalizationHelper helper, Map assetCache,
            Set done, DefaultTaskStatus status) throws CSException {
    }
}
