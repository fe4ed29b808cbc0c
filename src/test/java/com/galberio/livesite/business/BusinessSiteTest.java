/*
 * Exercises the site service against a temporary store with five areas, two of them owned by named
 * users. Before each test four sites are inserted: shop with pages, blog with none, mobi with the
 * extra true argument, and shop_fr as a fr_FR child of shop. Tests read sites back by path, id and
 * file, list them by area, owner, type and write access, check master, child and family relations,
 * build portlet beans and re-save assets. Checks read extended attributes through NodeHelper and
 * compare name lists joined by the values helper. The tests set system properties for locales,
 * denied commands and roles, and these are cleared after each test.
 */
package com.galberio.livesite.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.livesite.SiteStore;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSFile;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.packer.SitePacker;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.iw.portlet.MyWorkareaBean;
import com.melvaza.livesite.iw.portlet.SitePagesBean;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.web.site.form.SiteForm;

/** BusinessSite: sites read, listed, created, updated, in families, as portlet beans and re-saved. */
public class BusinessSiteTest {
    /**
     * Shared work area holding the four setup sites; SITES ends with a slash so site names are
     * appended directly.
     */
    private static final String WA = "/default/main/WORKAREA/shared";
    private static final String SITES = WA + "/sites/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SiteStore store;
    private BusinessSite business;
    private CSClient client;

    /**
     * Registers the areas, assigns mine to author and bobs to bob, sets three locales, then
     * inserts the sites in the author context. The CSClient from that context is kept for direct
     * file reads.
     */
    @Before
    public void sites() throws Exception {
        store = new SiteStore(tmp.getRoot()).areas(WA, "/default/main/WORKAREA/mine", "/default/main/WORKAREA/bobs",
                "/default/main/STAGING", "/iwadmin/main/WORKAREA/adm");
        store.owner("/default/main/WORKAREA/mine", "author").owner("/default/main/WORKAREA/bobs", "bob");
        System.setProperty("livesite.locales", "en_US,fr_FR,de_DE");
        business = SiteStore.context("author").getBusinessSite();
        client = business.mLiveSiteContext.getCSClient();
        // shop is given about and news/today; later checks also find home.page in it.
        business.insertSite(site("shop", "<site><host>www.shop.example</host><start-page>home</start-page></site>"), WA, null,
                new String[] { "about", "news/today" }, false);
        business.insertSite(site("blog", "<site><host>blog.example</host></site>"), WA, null, new String[0], false);
        // The extra true argument makes the site's IsMobile attribute true, and mobi is the only
        // site listed as mobile.
        business.insertSite(site("mobi", "<site/>"), WA, null, new String[] { "home" }, false, true);
        // shop_fr names shop as its master and gets about.page; later checks find no home.page in
        // it.
        business.insertSite(site("shop_fr", "<site locale='fr_FR'/>"), WA, SITES + "shop", new String[] { "about" }, true);
    }

    /**
     * Clears every property the tests set, so the next test starts with the defaults.
     */
    @After
    public void clear() {
        System.clearProperty("livesite.locales");
        System.clearProperty("livesite.denied.commands");
        System.clearProperty("cssdk.roles.author");
    }

    private static Site site(String name, String xml) {
        return new Site(name, xml);
    }

    /**
     * Joins the label of each LabelValueBean, or the name of each Site, with single spaces; any
     * other element type fails the cast.
     */
    private static String values(List<?> beans) {
        StringBuilder sb = new StringBuilder();
        for (Object o : beans) {
            sb.append(sb.length() == 0 ? "" : " ").append(o instanceof LabelValueBean ? ((LabelValueBean) o).getLabel() : ((Site) o).getName());
        }
        return sb.toString();
    }

    /**
     * Returns null for a missing path, which the null assertions below depend on.
     */
    private CSSimpleFile file(String vpath) throws Exception {
        return (CSSimpleFile) client.getFile(new CSVPath(vpath));
    }

    @Test
    public void readsSites() throws Exception {
        // getSite accepts a page path inside the site and returns the site folder's vpath.
        Site shop = business.getSite(SITES + "shop/news/today.page");
        assertEquals(SITES + "shop", shop.getVPath());
        assertEquals("shop", business.getSiteById(shop.getId(), WA).getName());
        assertEquals(shop.getId(), business.loadSite(file(SITES + "shop/default.site")).getId());
        assertEquals("shop_fr", business.getCurrentSite(SITES + "shop_fr/about.page").getName());
        // A path outside any site folder still yields a site, blog here.
        assertEquals("blog", business.getCurrentSite(WA + "/data/x.xml").getName());
        assertTrue(business.siteExists(SITES + "blog"));
        // A subfolder path inside a site does not count as a site.
        assertFalse(business.siteExists(SITES + "blog/about"));
        LabelValueBean locale = business.getSiteLocale(SITES + "shop_fr/about.page");
        assertEquals("French (France)=fr_FR", locale.toString());
        // An unknown id fails with code -1.
        try {
            business.getSiteById("1", WA);
            fail("unknown id");
        } catch (BusinessException e) {
            assertEquals(-1, e.getCode());
        }
    }

    @Test
    public void listsASitesPages() {
        // Entries pair each relative page name with the name, a page-link token or the full vpath,
        // depending on the method. home appears although it was not in the page list passed to
        // insert.
        assertEquals("[about=about, home=home, news/today=news/today]", business.getPages(SITES + "shop/about.page").toString());
        assertEquals("[about=$PAGE_LINK[about], home=$PAGE_LINK[home], news/today=$PAGE_LINK[news/today]]",
                business.getPageLinks(SITES + "shop").toString());
        Site shop = business.getSite(SITES + "shop");
        assertEquals("[about=" + SITES + "shop/about.page, home=" + SITES + "shop/home.page, news/today=" + SITES
                + "shop/news/today.page]", business.getPagesByQuery(shop, false).toString());
        assertEquals("[about=$PAGE_LINK[about]]", business.getPageLinksByQuery(SITES + "shop_fr").toString());
    }

    @Test
    public void createsSitesAndValidatesThem() throws Exception {
        // Creation is allowed in the shared work area but not in staging or in the work area under
        // iwadmin.
        assertTrue(business.canCreateSite(WA));
        assertFalse(business.canCreateSite("/default/main/STAGING"));
        assertFalse(business.canCreateSite("/iwadmin/main/WORKAREA/adm"));

        CSSimpleFile siteFile = file(SITES + "shop/default.site");
        // A new master site's MasterSiteId equals its own id, and its map id is the base-36 form
        // of that id.
        String id = NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/Id");
        assertEquals(id, NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/MasterSiteId"));
        assertEquals("site", NodeHelper.getStringEA(siteFile, "TeamSite/LiveSite/Type"));
        assertEquals(UniqueIDGenerator.convert10to36(id), NodeHelper.getStringEA(file(SITES + "shop/default.sitemap"), "TeamSite/LiveSite/Id"));
        for (String page : new String[] { "home", "about", "news/today" }) {
            assertNotNull(page, file(SITES + "shop/" + page + ".page"));
        }
        assertEquals("true", NodeHelper.getStringEA(file(SITES + "mobi/default.site"), "TeamSite/LiveSite/IsMobile"));
        Site fr = business.getSite(SITES + "shop_fr");
        assertEquals(id, fr.getMasterSiteId());
        assertNotNull(file(SITES + "shop_fr/about.page"));
        assertNull(file(SITES + "shop_fr/home.page"));

        // With the locales property cleared, a plain site and its page are still created.
        System.clearProperty("livesite.locales");
        business.insertSite(site("plain", "<site/>"), WA, null, new String[] { "home" }, false);
        assertNotNull(file(SITES + "plain/default.site"));
        assertNotNull(file(SITES + "plain/home.page"));
        // Reusing the name shop fails with code 50, and a second fr_FR child of shop fails with
        // code 55.
        assertCode(50, () -> business.insertSite(site("shop", "<site/>"), WA, null, new String[0], false));
        assertCode(55, () -> business.insertSite(site("shop_fr2", "<site locale='fr_FR'/>"), WA, SITES + "shop", new String[0], true));

        // A site named Blog whose directory is shop and whose hosts are the ones shop and blog
        // already use.
        Site twin = site("Blog", "<site directory='shop'><host>www.shop.example</host><host>blog.example</host></site>");
        twin.setPath(SITES + "Blog");
        // Validation reports codes 50, 60 and 70; with true as the second argument, 50 is no
        // longer reported.
        assertEquals(Arrays.asList(50, 60, 70), sortedKeys(business.validateSite(twin, false, false)));
        assertEquals("blog.example,www.shop.example,www.shop.example", business.validateSite(twin, false, false).get(70));
        assertEquals(Arrays.asList(60, 70), sortedKeys(business.validateSite(twin, true, false)));
        // Edits the blog map file on disk to add a node with alias news to its default segment. A
        // site named news is then reported under code 110 as news:blog.
        File map = new File(tmp.getRoot(), SITES + "blog/default.sitemap");
        String xml = new String(Files.readAllBytes(map.toPath()), "UTF-8");
        Files.write(map.toPath(), xml.replaceFirst("(<segment [^>]*default=\"true\"[^>]*?)/>",
                "$1><node id='p1' group='p1' label='News' page='about' alias='news'/></segment>").getBytes("UTF-8"));
        Site news = site("news", "<site/>");
        news.setPath(SITES + "news");
        assertEquals("{110=news:blog}", business.validateSite(news, false, false).toString());
    }

    /**
     * Copies and sorts the keys so the map's iteration order does not affect the comparison; the
     * raw cast lets Collections.sort accept a List of Object.
     */
    private static List<Object> sortedKeys(Map<?, ?> errors) {
        List<Object> keys = new java.util.ArrayList<Object>(errors.keySet());
        java.util.Collections.sort((List) keys);
        return keys;
    }

    /**
     * Passes only when the call throws a BusinessException with the given code; other exceptions
     * propagate, and a call that does not throw fails. Runnable.run declares no checked
     * exceptions, so insertSite used in these lambdas, and the caught BusinessException itself,
     * must be unchecked.
     */
    private static void assertCode(int code, Runnable call) {
        try {
            call.run();
            fail("expected code " + code);
        } catch (BusinessException e) {
            assertEquals(e.toString(), code, e.getCode());
        }
    }

    @Test
    public void updatesSavesAndReIdsSites() throws Exception {
        SiteForm form = new SiteForm();
        form.setVpath(SITES + "blog/about.page");
        form.setSite(site("blog", "<site private='true'><host>www.blog.example</host></site>"));
        // updateSite finds the site from the form's page path and saves the private flag and the
        // host list. The flag is also written to the Private attribute.
        business.updateSite(form);
        Site blog = business.getSite(SITES + "blog");
        assertTrue(blog.getIsPrivate());
        assertEquals("[www.blog.example]", blog.getHosts().toString());
        assertEquals("true", NodeHelper.getStringEA(file(SITES + "blog/default.site"), "TeamSite/LiveSite/Private"));

        String old = blog.getId();
        // An empty helper still gives the site a new id, and MasterSiteId follows it, as for a
        // master site.
        business.reIdSite(SITES + "blog/default.site", new ReIdHelper());
        String id = NodeHelper.getStringEA(file(SITES + "blog/default.site"), "TeamSite/LiveSite/Id");
        assertFalse(old.equals(id));
        assertEquals(id, business.getSite(SITES + "blog").getId());
        assertEquals(id, business.getSite(SITES + "blog").getMasterSiteId());

        blog.setIsPrivate(false);
        // saveSiteFile writes the bean's cleared private flag back to the attribute.
        business.saveSiteFile(blog, file(SITES + "blog/default.site"));
        assertEquals("false", NodeHelper.getStringEA(file(SITES + "blog/default.site"), "TeamSite/LiveSite/Private"));
    }

    @Test
    public void listsSites() throws Exception {
        business.insertSite(site("mysite", "<site/>"), "/default/main/WORKAREA/mine", null, new String[0], false);
        business.insertSite(site("bobsite", "<site/>"), "/default/main/WORKAREA/bobs", null, new String[0], false);
        business.insertSite(site("admin", "<site/>"), "/iwadmin/main/WORKAREA/adm", null, new String[0], false);
        // A stray file and an empty folder under sites must not be listed as sites.
        new File(tmp.getRoot(), SITES + "notes.txt").createNewFile();
        new File(tmp.getRoot(), SITES + "drafts").mkdir();

        // With all flags false, the default branch lists every site except bobsite, which is in
        // bob's area. The second flag narrows the list to mysite, which is in the area owned by
        // author.
        assertEquals("blog mobi mysite shop shop_fr", values(business.getSites("default", false, false, false)));
        assertEquals("mysite", values(business.getSites("default", true, false, false)));
        assertEquals("admin", values(business.getSites("iwadmin", false, false, true)));
        // Mobile and regular lists split on the mobi flag. The editable lists cover WA only, and
        // getAllSites covers every area, iwadmin included.
        assertEquals("mobi", values(business.getAvailableMobileSites("default")));
        assertEquals("blog mysite shop shop_fr", values(business.getAvailableRegularSites(null)));
        assertEquals("blog mobi shop shop_fr", values(business.getEditableSites(WA)));
        assertEquals("mobi", values(business.getEditableMobileSites(WA)));
        assertEquals("admin blog bobsite mobi mysite shop shop_fr", values(business.getAllSites()));
        assertEquals("blog mobi shop shop_fr", values(business.loadAllWorkareaSites(SITES + "shop")));
        // With the admin role, the writable list adds bobsite but still leaves out admin.
        System.setProperty("cssdk.roles.author", "admin");
        assertEquals("blog bobsite mobi mysite shop shop_fr", values(business.getWritableSites(null)));
        assertTrue(business.isMobileSiteAvailable("default") && business.hasAvailableSite("default"));

        Site shop = business.getSite(SITES + "shop");
        assertEquals("shop", ((Site) business.getEditableSitesById(WA).get(shop.getId())).getName());
        assertEquals("shop", ((Site) business.getAvailableSitesById().get(shop.getId())).getName());
        // The unknown id 1 is skipped, so only shop's map path is returned.
        assertEquals(Arrays.asList(SITES + "shop/default.sitemap"), business.getSiteMaps(Arrays.asList(shop.getId(), "1")));
        assertEquals(5, business.getWorkareaSitePaths(WA).size());
        assertEquals(4, business.getAllSiteAliasConstraints(WA).size());
        // Three work areas are available; denying the create-site command leaves none.
        assertEquals(3, business.getAvailableWorkAreas(null).size());
        System.setProperty("livesite.denied.commands", "iw.cmd.livesite.create.site");
        assertEquals(0, business.getAvailableWorkAreas("iw.cmd.livesite.create.site").size());
    }

    @Test
    public void relatesMasterAndChildSites() throws Exception {
        // blog, mobi and shop count as masters; shop_fr's master is shop, and shop's only child is
        // shop_fr.
        assertEquals("blog mobi shop", values(business.getMasterSites(WA).getPackage()));
        assertEquals("shop", values(business.getMasterSite(SITES + "shop_fr/about.page").getPackage()));
        assertEquals("shop_fr", values(business.getChildSites(SITES + "shop").getPackage()));
        assertTrue(business.isMasterSite(SITES + "shop"));
        assertFalse(business.isMasterSite(SITES + "shop_fr/about.page"));
        // A family holds the master and its children; blog alone forms its own family.
        assertEquals("shop shop_fr", values(business.getSiteFamilySites(business.getSite(SITES + "shop_fr"))));
        assertEquals("blog", values(business.getSiteFamilySites(business.getSite(SITES + "blog"))));
        assertTrue(business.getSiteFamilies(SITES + "shop_fr").endsWith("\"defaultSite\":\"shop\"}"));
        // The locale JSON covers the configured locales and marks fr_FR, the page's site locale,
        // as selected.
        String locales = business.getSiteFamilyLocales(SITES + "shop_fr/about.page", true);
        assertTrue(locales, locales.contains("\"locale\":\"en_US\"") && locales.endsWith("\"selectedLocale\":\"fr_FR\"}"));
    }

    @Test
    public void buildsPortletBeans() throws Exception {
        // The work area bean lists all four site folders and is expanded.
        MyWorkareaBean[] areas = business.getWorkareaBeans(new CSArea[] { (CSArea) client.getRoot().lookupByVPath(new CSVPath(WA)) });
        assertEquals("[" + SITES + "blog, " + SITES + "mobi, " + SITES + "shop, " + SITES + "shop_fr]", areas[0].getSiteDirs().toString());
        assertTrue(areas[0].isExpanded());
        // Four files give three beans: blog first, shop with its two changed files together, and a
        // bean with no site folder for the data file.
        SitePagesBean[] beans = business.getSitePagesBeans(new CSFile[] { file(SITES + "shop/home.page"), file(SITES + "blog/default.site"),
                store.file(WA + "/data/x.xml", "<x/>"), file(SITES + "shop/about.page") });
        assertEquals(3, beans.length);
        assertEquals(SITES + "blog", beans[0].getSiteDir().toString());
        assertEquals(2, beans[1].getModifiedFiles().size());
        assertNull(beans[2].getSiteDir());
    }

    @Test
    public void resavesSiteAssets() throws Exception {
        // Gives the map a stale id and the about page a stale dependency attribute before
        // re-saving.
        CSSimpleFile map = file(SITES + "shop/default.sitemap");
        NodeHelper.writeFileData(map, NodeHelper.readFileData(map).replaceFirst("id=\"[^\"]*\"", "id=\"stale\""));
        NodeHelper.setStringEA(file(SITES + "shop/about.page"), "TeamSite/LiveSite/DependentURIs", "old");
        int revision = file(SITES + "shop/default.site").getRevisionNumber();
        // The re-save resets the map id from the site id, clears DependentURIs, and raises
        // default.site's revision by exactly one.
        business.updateSiteAssetDependencies((CSDir) client.getFile(new CSVPath(WA)));
        String id = business.getSite(SITES + "shop").getId();
        assertEquals(UniqueIDGenerator.convert10to36(id), business.mLiveSiteContext.getBusinessSiteMap().getSiteMapXml(SITES + "shop/default.sitemap").getId());
        assertNull(NodeHelper.getStringEA(file(SITES + "shop/about.page"), "TeamSite/LiveSite/DependentURIs"));
        assertEquals(revision + 1, file(SITES + "shop/default.site").getRevisionNumber());
    }
}
