// Stand-in for the host's site runtime API (not the real product): reads the site layout out of vpaths.
// Sites live at <area>/sites/<folder>/ (default.site, default.sitemap), pages are *.page files below
// the site folder, templates *.template, components *.component. Settings (system properties):
// livesite.store (the runtime's own store, default "livesite"), livesite.admin.stores (default
// "livesite,iwadmin"), livesite.component.branch (default /livesite/main/component),
// livesite.template.branch (default /livesite/main/template), livesite.test.branch (default none).
package com.melvaza.livesite.util;

import java.util.Arrays;
import java.util.List;

import com.melvaza.cssdk.filesys.CSVPath;

public class VPathHelper {
    private static final VPathHelper INSTANCE = new VPathHelper();

    private final String liveSiteStore = System.getProperty("livesite.store", "livesite");
    private final List<String> adminStores = Arrays.asList(System.getProperty("livesite.admin.stores", "livesite,iwadmin").split("\\s*,\\s*"));
    private final CSVPath componentBranch = new CSVPath(System.getProperty("livesite.component.branch", "/livesite/main/component"));
    private final CSVPath templateBranch = new CSVPath(System.getProperty("livesite.template.branch", "/livesite/main/template"));
    private final String testBranch = System.getProperty("livesite.test.branch", "");

    public VPathHelper() {
    }

    public static VPathHelper getInstance() {
        return INSTANCE;
    }

    public CSVPath getComponentBranch() {
        return componentBranch;
    }

    public CSVPath getComponentStaging() {
        return componentBranch.concat("STAGING");
    }

    public CSVPath getTemplateBranch() {
        return templateBranch;
    }

    public CSVPath getTemplateStaging() {
        return templateBranch.concat("STAGING");
    }

    /** The same area-relative path in the component branch's staging area. */
    public String toComponentStaging(String vpath) {
        return vpath == null ? null : getComponentStaging().concat(relative(vpath)).toString();
    }

    public String toTemplateStaging(String vpath) {
        return vpath == null ? null : getTemplateStaging().concat(relative(vpath)).toString();
    }

    public String getAreaVPath(String vpath) {
        CSVPath area = vpath == null ? null : new CSVPath(vpath).getArea();
        return area == null ? null : area.toString();
    }

    public String getStoreName(String vpath) {
        return vpath == null ? null : new CSVPath(vpath).getStoreName();
    }

    /** <area>/sites, or null outside an area. */
    public String getSitesDirVPath(String vpath) {
        String area = getAreaVPath(vpath);
        return area == null ? null : area + "/sites";
    }

    /** The site folder <area>/sites/<folder> that holds the vpath (or is it), else null. */
    public String getSiteVPath(String vpath) {
        String area = getAreaVPath(vpath);
        String folder = area == null ? "" : siteFolder(relative(vpath));
        return folder.length() == 0 ? null : area + "/sites/" + folder;
    }

    public String getSiteFileVPath(String vpath) {
        String site = getSiteVPath(vpath);
        return site == null ? null : site + "/default.site";
    }

    public String getSiteMapVPath(String vpath) {
        String site = getSiteVPath(vpath);
        return site == null ? null : site + "/default.sitemap";
    }

    /** The site folder's name, from a vpath or an area-relative path; "" outside a site. */
    public String getSiteName(String vpath) {
        return vpath == null ? "" : siteFolder(relative(vpath));
    }

    /** The path below the site folder without the extension ("home", "news/today"); outside a site, the name. */
    public String getPageName(String vpath) {
        if (vpath == null) {
            return null;
        }
        String site = getSiteVPath(vpath);
        String path = new CSVPath(vpath).toString();
        String rel = site != null && path.startsWith(site + "/") ? path.substring(site.length() + 1) : new CSVPath(vpath).getName();
        return stripExtension(rel);
    }

    /** The last segment without its extension. */
    public String getName(String vpath) {
        return vpath == null ? null : stripExtension(new CSVPath(vpath).getName());
    }

    public boolean isPage(String vpath) {
        return vpath != null && vpath.endsWith(".page");
    }

    public boolean isTemplate(String vpath) {
        return vpath != null && vpath.endsWith(".template");
    }

    public boolean isComponent(String vpath) {
        return vpath != null && vpath.endsWith(".component");
    }

    public boolean isComponent(CSVPath vpath) {
        return vpath != null && isComponent(vpath.toString());
    }

    public boolean isSiteDir(String vpath) {
        return vpath != null && new CSVPath(vpath).toString().equals(getSiteVPath(vpath));
    }

    public boolean isInSite(String vpath) {
        return getSiteVPath(vpath) != null;
    }

    public boolean isInWorkarea(String vpath) {
        String area = vpath == null ? null : new CSVPath(vpath).getAreaName();
        return area != null && !area.equals("STAGING");
    }

    public boolean isInAdminStore(String vpath) {
        return adminStores.contains(getStoreName(vpath));
    }

    public boolean isInLiveSiteStore(String vpath) {
        return liveSiteStore.equals(getStoreName(vpath));
    }

    public boolean isInTestBranch(String vpath) {
        CSVPath branch = vpath == null ? null : new CSVPath(vpath).getBranch();
        return testBranch.length() > 0 && branch != null && new CSVPath(testBranch).contains(branch);
    }

    public boolean isInComponentBranch(String vpath) {
        return vpath != null && componentBranch.equals(new CSVPath(vpath).getBranch());
    }

    public boolean isInTemplateBranch(String vpath) {
        return vpath != null && templateBranch.equals(new CSVPath(vpath).getBranch());
    }

    private static String relative(String vpath) {
        String rel = new CSVPath(vpath).getAreaRelativePath().toString();
        return rel.startsWith("/") ? rel.substring(1) : rel;
    }

    private static String siteFolder(String relative) {
        String[] parts = relative.split("/");
        return parts.length >= 2 && parts[0].equals("sites") ? parts[1] : "";
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > name.lastIndexOf('/') ? name.substring(0, dot) : name;
    }
}
