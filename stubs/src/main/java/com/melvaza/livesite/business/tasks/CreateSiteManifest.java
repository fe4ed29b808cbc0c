// Stand-in for the host's site runtime API (not the real product): what a site-duplication task
// needs: the original site and folder, the new site and folder, the pages to copy and whether the
// new site is a localized rendition of the original.
package com.melvaza.livesite.business.tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.livesite.model.Site;

public class CreateSiteManifest {
    private Site originalSite;
    private CSDir originalSiteDir;
    private Site newSite;
    private CSDir newSiteDir;
    private final List<String> pages = new ArrayList<String>();
    private boolean createLocalizedRendition;

    public Site getOriginalSite() {
        return originalSite;
    }

    public void setOriginalSite(Site originalSite) {
        this.originalSite = originalSite;
    }

    public CSDir getOriginalSiteDir() {
        return originalSiteDir;
    }

    public void setOriginalSiteDir(CSDir originalSiteDir) {
        this.originalSiteDir = originalSiteDir;
    }

    public Site getNewSite() {
        return newSite;
    }

    public void setNewSite(Site newSite) {
        this.newSite = newSite;
    }

    public CSDir getNewSiteDir() {
        return newSiteDir;
    }

    public void setNewSiteDir(CSDir newSiteDir) {
        this.newSiteDir = newSiteDir;
    }

    /** Page names relative to the site folder, with or without ".page"; null adds none. */
    public void addPages(String[] names) {
        if (names != null) {
            pages.addAll(Arrays.asList(names));
        }
    }

    public List<String> getPages() {
        return pages;
    }

    public boolean isCreateLocalizedRendition() {
        return createLocalizedRendition;
    }

    public void setCreateLocalizedRendition(boolean createLocalizedRendition) {
        this.createLocalizedRendition = createLocalizedRendition;
    }
}
