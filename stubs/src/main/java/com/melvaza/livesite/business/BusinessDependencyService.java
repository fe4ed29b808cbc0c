// Stand-in for the host's site runtime API (not the real product): the dependency index of assets
// (which site, page or site map uses which file). The dependencies of a generated file, and of a
// saved page, template or site map, are recorded in its TeamSite/LiveSite/DependentURIs attribute
// (";"-separated); a site and localized copies record nothing.
package com.melvaza.livesite.business;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Node;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;

public class BusinessDependencyService {
    public BusinessDependencyService(LiveSiteContext context) {
    }

    /**
     * The asset is a Site, Page or site map stored in the file. A page or template records what
     * Page.getDependantURIs gives (its components, templates, resources and site), a site map the
     * pages its nodes link (area-relative paths).
     */
    public void registerDependency(Site site, Object asset, CSSimpleFile file) throws CSException {
        if (asset instanceof Page) {
            registerDependency(((Page) asset).getDependantURIs(site), file);
        } else if (asset instanceof SiteMapXml) {
            Set<DependentURI> uris = new HashSet<DependentURI>();
            for (Object page : ((SiteMapXml) asset).getDocument().selectNodes("//node/@page")) {
                CSVPath path = file.getVPath().getParentPath().concat(((Node) page).getText() + ".page");
                uris.add(DependentURI.createFileURI(path.getAreaRelativePath().toString()));
            }
            registerDependency(uris, file);
        }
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
