// Stand-in for the host's site runtime API (not the real product): the dependency index of assets
// (which site, page or site map uses which file). A generated file's dependencies are recorded in
// its TeamSite/LiveSite/DependentURIs attribute (";"-separated); the other calls record nothing.
package com.melvaza.livesite.business;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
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
        Set<String> sorted = new TreeSet<String>();
        for (Object uri : uris) {
            sorted.add(uri.toString());
        }
        file.setExtendedAttributes(new CSExtendedAttribute[] {new CSExtendedAttribute("TeamSite/LiveSite/DependentURIs", String.join(";", sorted))});
    }

    public void createLocalizedDependencies(CSSimpleFile file, Locale locale, GlobalizationHelper helper, Map assetCache,
            Set done, DefaultTaskStatus status) throws CSException {
    }
}
