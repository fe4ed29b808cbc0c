// Stand-in for the host's site runtime API (not the real product): a site's settings, read from and
// written to the XML of its default.site. The name is the site folder's name, the path (vpath) the
// site folder's vpath; both come from where the file lives, not from the XML.
package com.melvaza.livesite.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.LocaleUtils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.runtime.ApplicationType;

public class Site implements Serializable {
    private String name;
    private String path;
    private String directory;
    private String id;
    private String masterSiteId;
    private String locale = "";
    private String localeName;
    private boolean isPrivate;
    private String adminServer;
    private String deploymentTargetName;
    private String branch;
    private String startPage;
    private String errorPage;
    private String loginPage;
    private ApplicationType applicationType = ApplicationType.STANDARD;
    private List<SiteHost> hosts = new ArrayList<SiteHost>();
    private List resources = new ArrayList();
    private List metaTags = new ArrayList();
    private PageLayoutConfigInfo pageLayoutConfigInfo = new PageLayoutConfigInfo(true);

    public Site() {
    }

    /** A site named after its folder, with the settings of the given default.site XML. */
    public Site(String name, String xml) {
        this.name = name;
        Element e = Dom4jUtils.newDocument(xml).getRootElement();
        directory = e.attributeValue("directory");
        id = e.attributeValue("id");
        masterSiteId = e.attributeValue("master-site-id");
        locale = e.attributeValue("locale", "");
        localeName = e.attributeValue("locale-name");
        isPrivate = Boolean.parseBoolean(e.attributeValue("private"));
        adminServer = e.attributeValue("admin-server");
        deploymentTargetName = e.attributeValue("deployment-target");
        branch = e.attributeValue("branch");
        applicationType = ApplicationType.valueOf(e.attributeValue("application-type", ApplicationType.STANDARD.name()));
        startPage = e.elementText("start-page");
        errorPage = e.elementText("error-page");
        loginPage = e.elementText("login-page");
        for (Element h : e.elements("host")) {
            hosts.add(new SiteHost(h.getTextTrim()));
        }
        for (Element r : e.elements("Resource")) {
            resources.add(Resource.fromElement(r));
        }
        for (Element m : e.elements("MetaTag")) {
            metaTags.add(PageMetaTag.fromElement(m));
        }
        Element layout = e.element("page-layout");
        if (layout != null) {
            pageLayoutConfigInfo = new PageLayoutConfigInfo(Boolean.parseBoolean(layout.attributeValue("default")), layout.attributeValue("canvas"));
        }
    }

    public Site(Site other) {
        name = other.name;
        path = other.path;
        setValues(other);
        id = other.id;
        masterSiteId = other.masterSiteId;
        branch = other.branch;
        adminServer = other.adminServer;
        deploymentTargetName = other.deploymentTargetName;
    }

    /** Takes over the settings a user edits: directory, locale, privacy, hosts, special pages. */
    public void setValues(Site form) {
        directory = form.directory;
        locale = form.locale;
        localeName = form.localeName;
        isPrivate = form.isPrivate;
        startPage = form.startPage;
        errorPage = form.errorPage;
        loginPage = form.loginPage;
        applicationType = form.applicationType;
        hosts = new ArrayList<SiteHost>(form.hosts);
        resources = new ArrayList(form.resources);
        metaTags = new ArrayList(form.metaTags);
        pageLayoutConfigInfo = form.pageLayoutConfigInfo;
    }

    /**
     * Copies the original's settings into this new site, keeping this site's name, path, id and
     * locale (the original's locale when this one has none). A localized copy becomes a rendition of
     * the original's master.
     */
    public void merge(Site original, boolean isLocale) {
        String keepLocale = locale;
        String keepLocaleName = localeName;
        List<SiteHost> keepHosts = hosts;
        boolean keepPrivate = isPrivate;
        setValues(original);
        directory = name;
        if (keepLocale != null && keepLocale.length() > 0) {
            locale = keepLocale;
            localeName = keepLocaleName;
        }
        if (!keepHosts.isEmpty()) {
            hosts = keepHosts;
        }
        isPrivate = keepPrivate || original.isPrivate;
        masterSiteId = isLocale ? original.getMasterSiteId() : id;
    }

    /** A new id (the helper's, if it knows the old one); a master keeps pointing at itself. */
    public void reId(ReIdHelper helper) {
        String newId = helper.getNewId(id);
        if (newId == null) {
            newId = UniqueIDGenerator.newStringID10();
            helper.rememberNewId(id, newId);
            helper.rememberNewId(UniqueIDGenerator.convert10to36(id), UniqueIDGenerator.convert10to36(newId));
        }
        if (masterSiteId == null || masterSiteId.equals(id)) {
            masterSiteId = newId;
        } else if (helper.getNewId(masterSiteId) != null) {
            masterSiteId = helper.getNewId(masterSiteId);
        }
        id = newId;
    }

    public Element toElement() {
        Element e = DocumentHelper.createElement("site");
        attribute(e, "directory", directory);
        attribute(e, "id", id);
        attribute(e, "master-site-id", masterSiteId);
        attribute(e, "locale", locale);
        attribute(e, "locale-name", localeName);
        e.addAttribute("private", Boolean.toString(isPrivate));
        attribute(e, "admin-server", adminServer);
        attribute(e, "deployment-target", deploymentTargetName);
        attribute(e, "branch", branch);
        e.addAttribute("application-type", applicationType.name());
        text(e, "start-page", startPage);
        text(e, "error-page", errorPage);
        text(e, "login-page", loginPage);
        for (SiteHost h : hosts) {
            e.addElement("host").setText(h.getHostName());
        }
        for (Object r : resources) {
            e.add(((Resource) r).toElement());
        }
        for (Object m : metaTags) {
            e.add(((PageMetaTag) m).toElement());
        }
        e.addElement("page-layout").addAttribute("default", Boolean.toString(pageLayoutConfigInfo.isDefaultPageType()))
                .addAttribute("canvas", pageLayoutConfigInfo.getFixedLayoutCanvasPath());
        return e;
    }

    private static void attribute(Element e, String name, String value) {
        if (value != null) {
            e.addAttribute(name, value);
        }
    }

    private static void text(Element e, String name, String value) {
        if (value != null) {
            e.addElement(name).setText(value);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVPath() {
        return path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The folder name; the name when none was set. */
    public String getDirectory() {
        return directory != null ? directory : name;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The master's id; the site's own id when it names no master. */
    public String getMasterSiteId() {
        return masterSiteId != null ? masterSiteId : id;
    }

    public void setMasterSiteId(String masterSiteId) {
        this.masterSiteId = masterSiteId;
    }

    /** A site that names no master comes from before sites had families. */
    public boolean isLegacySite() {
        return masterSiteId == null;
    }

    public boolean isMasterSite() {
        return masterSiteId == null || masterSiteId.equals(id);
    }

    public boolean isMasterLocale() {
        return isMasterSite();
    }

    /** A locale id such as "en_US", or "" when the site has none. */
    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /** The name given, else the locale's English display name; null without a locale. */
    public String getLocaleName() {
        if (localeName != null || locale == null || locale.length() == 0) {
            return localeName;
        }
        return LocaleUtils.toLocale(locale).getDisplayName(Locale.ENGLISH);
    }

    public boolean getIsPrivate() {
        return isPrivate;
    }

    public void setIsPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public String getAdminServer() {
        return adminServer;
    }

    public void setAdminServer(String adminServer) {
        this.adminServer = adminServer;
    }

    public void setDeploymentTargetName(String deploymentTargetName) {
        this.deploymentTargetName = deploymentTargetName;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getStartPage() {
        return startPage;
    }

    public String getErrorPage() {
        return errorPage;
    }

    public String getLoginPage() {
        return loginPage;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public Collection<SiteHost> getHosts() {
        return hosts;
    }

    /** Resource entries. */
    public List getResources() {
        return resources;
    }

    /** PageMetaTag entries. */
    public List getMetaTags() {
        return metaTags;
    }

    /** Adds the tag, or replaces the content of the tag of that name. */
    public void addMetaTag(String name, String content) {
        for (int i = 0; i < metaTags.size(); i++) {
            if (name.equals(((PageMetaTag) metaTags.get(i)).getName())) {
                metaTags.set(i, new PageMetaTag(name, content));
                return;
            }
        }
        metaTags.add(new PageMetaTag(name, content));
    }

    public PageLayoutConfigInfo getPageLayoutConfigInfo() {
        return pageLayoutConfigInfo;
    }

    public void setPageLayoutConfigInfo(PageLayoutConfigInfo pageLayoutConfigInfo) {
        this.pageLayoutConfigInfo = pageLayoutConfigInfo;
    }

    public String toString() {
        return "Site[" + name + ", " + path + ", id " + id + (locale != null && locale.length() > 0 ? ", " + locale : "") + "]";
    }
}
