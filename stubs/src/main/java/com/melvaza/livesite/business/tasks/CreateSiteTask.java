// Stand-in for the host's site runtime API (not the real product): builds a new site from an
// existing one: its default.site (the new site's settings), a copy of the site map and of the chosen
// pages, with the original's ids replaced: the site's by the new site's, each page's by a new one
// (through one ReIdHelper). A localized copy becomes a rendition of
// the original (site file, site map and pages). The site layer's own work is the project's: it is
// reached through LiveSiteContextUPS.
package com.melvaza.livesite.business.tasks;

import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.PageConverter;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.task.DefaultTaskStatus;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.ui.teamsite.g11n.GlobalizationHelper;

public class CreateSiteTask implements Runnable {
    private static final String EA_IS_MOBILE = "TeamSite/LiveSite/IsMobile";

    private final DefaultTaskStatus status;
    private final LiveSiteContext context;
    private final CreateSiteManifest manifest;

    public CreateSiteTask(DefaultTaskStatus status, LiveSiteContext context, CreateSiteManifest manifest) {
        this.status = status;
        this.context = context;
        this.manifest = manifest;
    }

    public void run() {
        try {
            CSClient client = context.getCSClient();
            LiveSiteContextUPS ups = LiveSiteContextUPS.getInstance(client);
            GlobalizationHelper g11n = GlobalizationHelper.getInstance(client);
            Site site = manifest.getNewSite();
            Site original = manifest.getOriginalSite();
            CSVPath from = manifest.getOriginalSiteDir().getVPath();
            CSVPath to = manifest.getNewSiteDir().getVPath();
            boolean localized = manifest.isCreateLocalizedRendition();
            Locale locale = localized ? LocaleUtils.toLocale(site.getLocale())
                    : ups.getBusinessBranchConfig().getMasterLocale(client.getBranch(to, false));

            ReIdHelper helper = new ReIdHelper();
            helper.rememberNewId(original.getId(), site.getId());
            helper.rememberNewId(UniqueIDGenerator.convert10to36(original.getId()), UniqueIDGenerator.convert10to36(site.getId()));

            CSSimpleFile siteFile = copy(client, g11n, from.concat("default.site"), to.concat("default.site"), localized, locale);
            siteFile.lock("create");
            ups.getBusinessSite().saveSiteFile(site, siteFile);
            NodeHelper.setStringEA(siteFile, EA_IS_MOBILE, NodeHelper.getStringEA((CSSimpleFile) client.getFile(from.concat("default.site")), EA_IS_MOBILE));
            ups.getBusinessSiteMap().copySiteMap(manifest.getOriginalSiteDir(), manifest.getNewSiteDir(), helper, g11n, localized, locale);

            for (String page : manifest.getPages()) {
                String name = page.endsWith(".page") ? page : page + ".page";
                CSSimpleFile copy = copy(client, g11n, from.concat(name), to.concat(name), localized, locale);
                helper.rememberNewId(PageConverter.convertXMLToPage(NodeHelper.readFileData(copy)).getId(), UniqueIDGenerator.newStringID10());
                ups.getBusinessPage().reIdPage(copy.getVPath().toString(), site, helper);
            }
        } catch (Exception e) {
            status.addError("Cannot create site " + manifest.getNewSite().getName() + ": " + e);
        }
        status.setComplete(true);
    }

    /** A rendition of the source, or a copy of its content (as a master of the locale, if there is one). */
    private static CSSimpleFile copy(CSClient client, GlobalizationHelper g11n, CSVPath source, CSVPath target, boolean localized, Locale locale)
            throws Exception {
        if (localized) {
            return g11n.createLocalizedFile(source, locale, target);
        }
        CSSimpleFile file = g11n.createMasterFile(target, locale);
        NodeHelper.writeFileData(file, NodeHelper.readFileData((CSSimpleFile) client.getFile(source)));
        return file;
    }

    public DefaultTaskStatus getStatusSnapshot() {
        return new DefaultTaskStatus(status);
    }
}
