/*
 * Exercises a business-page object taken from the "author" context. The store has an ordinary
 * workarea holding site "shop" with start page home, a template workarea and staging, two raw
 * components Banner and News, and a two-area fixed-layout canvas. The page and template helpers
 * call the ten-argument insertPage, where a null canvas means free-style layout, and components
 * renders a component list as names with area and index. Tests cover reading saved files against
 * working copies, creation rules and error codes, editing in both layouts, saves across two
 * sessions, template listing, undo and redo, localization, rendering and re-identification.
 */
package com.galberio.livesite.business;

import static com.galberio.livesite.SiteStore.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.livesite.SiteStore;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSDir;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.web.LabelValueBean;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.i18n.LocaleAvailability;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutArea;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.page.PageComponent;
import com.melvaza.livesite.model.page.PageProperties;
import com.melvaza.livesite.model.page.PageTemplate;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.web.site.form.PageEditForm;
import com.melvaza.livesite.web.site.form.QueryStringForm;

/** BusinessPage: pages and templates read, created, edited, saved, listed, undone, checked, localized, rendered, re-id'd. */
public class BusinessPageTest {
    private static final String WA = "/default/main/WORKAREA/wa";
    private static final String SHOP = WA + "/sites/shop";
    private static final String TWA = "/livesite/main/template/WORKAREA/t";
    private static final String COMP = "/livesite/main/component/WORKAREA/c/";
    /**
     * The %s fills inlineCss. The canvas declares areas left and right, which the fixed-layout
     * tests place components into.
     */
    private static final String CANVAS = "<FixedLayoutCanvas inlineCss='%s'><Area id='left'/><Area id='right'/><Css>#left{}</Css></FixedLayoutCanvas>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SiteStore store;
    private LiveSiteContextUPS context;
    private BusinessPage pages;
    private Site shop;

    @Before
    public void store() throws Exception {
        store = new SiteStore(tmp.getRoot()).areas(WA, "/default/main/STAGING", TWA, "/livesite/main/template/STAGING",
                "/livesite/main/component/WORKAREA/c");
        System.setProperty("livesite.locales", "en_US,fr_FR,de_DE");
        context = SiteStore.context("author");
        pages = context.getBusinessPage();
        // The site names home as its start page, and tests read SHOP/home.page without inserting
        // it themselves.
        context.getBusinessSite().insertSite(new Site("shop", "<site><start-page>home</start-page></site>"), WA, null, new String[0], false);
        shop = context.getBusinessSite().getSite(SHOP);
        for (String name : new String[] { "Banner", "News" }) {
            // Each component is written raw with a container width of 200. The free-style test
            // compares positions against this width.
            store.file(COMP + name + ".component", "<Component name='" + name + "'><ContainerProperties width='200'/><Data/></Component>");
        }
        // Pages refer to this canvas by its path below fixed-layout, "grid/2col.xml".
        store.file(WA + "/iwov-resources/fixed-layout/grid/2col.xml", String.format(CANVAS, "false"));
    }

    @After
    public void clear() {
        System.clearProperty("livesite.locales");
    }

    private Page page(String name, String canvas) {
        // The first layout flag is true when there is no canvas, meaning free-style. The fifth
        // argument, false here and true in template, marks a template.
        return pages.insertPage(name, new PageLayoutConfigInfo(canvas == null, canvas), SHOP, shop, false, false, false, null, false, false);
    }

    private Page template(String name, String canvas, boolean mobile) {
        // The seventh argument is the mobile flag, which listsTemplatesByKind filters on.
        return pages.insertPage(name, new PageLayoutConfigInfo(canvas == null, canvas), TWA, shop, true, false, mobile, null, false, false);
    }

    private static String components(Object list) {
        StringBuilder sb = new StringBuilder();
        for (Object o : (Iterable<?>) list) {
            PageComponent c = (PageComponent) o;
            String area = c.getContainerProperties().getFixedLayoutAreaId();
            // Fixed-layout components gain "@area" plus their index, such as "News@left2".
            // Free-style ones show only their name.
            sb.append(sb.length() == 0 ? "" : " ").append(c.getDisplayName())
              .append(area == null ? "" : "@" + area + c.getContainerProperties().getFixedLayoutAreaIndex());
        }
        return sb.toString();
    }

    private CSSimpleFile file(String vpath) throws Exception {
        return (CSSimpleFile) context.getCSClient().getFile(new CSVPath(vpath));
    }

    private String ea(String vpath, String name) throws Exception {
        return NodeHelper.getStringEA(file(vpath), "TeamSite/LiveSite/" + name);
    }

    @Test
    public void readsPagesFromFileThenWorkingCopy() throws Exception {
        String v = SHOP + "/home.page";
        Page home = pages.getPage(v);
        assertEquals("home", home.getName());
        assertEquals(SHOP, home.getSiteVPath());
        assertEquals(ea(v, "Checksum"), home.getChecksum());
        // Adding a component changes only the working copy. A plain getPage sees Banner, while
        // getPage with the flag set reads the saved file, which is still empty.
        pages.addComponent(v, COMP + "Banner.component", 1, null);
        assertEquals("Banner", components(pages.getPage(v).getComponents()));
        assertEquals("", components(pages.getPage(v, SHOP, true).getComponents()));
        // The save makes Banner part of the file. News is then added to the working copy only.
        pages.updatePage(v, false);
        pages.addComponent(v, COMP + "News.component", 2, null);
        // Revision 1 predates the save, so it has no components.
        assertEquals("", components(pages.getPage(file(v), 1, SHOP).getComponents()));
        // getTemplate is expected to read the saved content, Banner only, without the unsaved
        // News.
        assertEquals("Banner", components(pages.getTemplate(v, SHOP, -1, true, null).getComponents()));
        assertTrue(pages.pageExists(v));
        assertFalse(pages.pageExists(SHOP + "/none.page"));
        assertFalse(pages.isPagePrivate(v));
        assertFalse(pages.hasCollisions(v));
        template("fixed", "grid/2col.xml", false);
        assertEquals("grid/2col.xml", pages.getTemplateFixedLayoutCanvasPath(file(TWA + "/fixed.template")));
        file(TWA + "/fixed.template").deleteExtendedAttributes(new String[] { "TeamSite/LiveSite/FixedLayoutCanvasPath" });
        // With the attribute deleted the path is still expected, so the canvas path is recoverable
        // without it. A free page yields null.
        assertEquals("grid/2col.xml", pages.getTemplateFixedLayoutCanvasPath(file(TWA + "/fixed.template")));
        assertNull(pages.getTemplateFixedLayoutCanvasPath(file(v)));
        // A template exists only once a copy is in staging. A bare file copy with no attribute
        // folder is enough for the next checks.
        assertFalse(pages.templateExists(TWA + "/fixed.template"));
        assertNull(pages.getMovedTemplateVPath(TWA + "/fixed.template"));
        Files.copy(new File(tmp.getRoot(), TWA + "/fixed.template").toPath(), new File(tmp.getRoot(), "livesite/main/template/STAGING/fixed.template").toPath());
        assertTrue(pages.templateExists(TWA + "/fixed.template"));
        assertTrue(pages.templateMoved(TWA + "/fixed.template"));
        assertEquals("/livesite/main/template/STAGING/fixed.template", pages.getMovedTemplateVPath(TWA + "/fixed.template"));
    }

    @Test
    public void createsPagesAndTemplatesOnce() throws Exception {
        Page about = pages.insertPage("about", SHOP);
        assertEquals(SHOP + "/about.page", about.getVPath());
        assertEquals(pages.getPageVPath("about", shop), about.getVPath());
        // The page's id is stored as an extended attribute, and the new file is expected to be
        // locked by the creating user.
        assertEquals(about.getId(), ea(about.getVPath(), "Id"));
        assertEquals("page", ea(about.getVPath(), "Type"));
        assertEquals("author", file(about.getVPath()).getLockOwner().getName());
        // A duplicate public page fails with code 15.
        expectCode(15, () -> pages.insertPage("about", SHOP));
        // The sixth argument makes the page private. Although WA is passed as the target, the page
        // is still expected under SHOP.
        assertEquals(SHOP + "/outside.page", pages.insertPage("outside", new PageLayoutConfigInfo(true), WA, shop, false, true, false, null, false, false).getVPath());
        // Inserting a public page whose name is taken by a private one fails with a different
        // code, 10.
        expectCode(10, () -> pages.insertPage("outside", SHOP));
        assertTrue(pages.isPagePrivate(SHOP + "/outside.page"));

        Page header = template("header", null, false);
        pages.addComponent(header.getVPath(), COMP + "Banner.component", 1, null);
        pages.updatePage(header.getVPath(), false);
        assertEquals("template", ea(header.getVPath(), "Type"));
        // null and empty entries in the template array are expected to be skipped. Only header is
        // linked, and its path is stored relative as "header.template".
        String[] templates = { header.getVPath(), null, "" };
        Page linked = pages.insertPage("linked", new PageLayoutConfigInfo(true), SHOP, shop, false, false, false, templates, false, false);
        assertEquals("header.template", ((PageTemplate) linked.getPageTemplates().get(0)).getVPath());
        assertTrue(((PageComponent) linked.getComponents().iterator().next()).isTemplateComponent());
        // With the ninth flag true, the header's component is copied onto the page, but no
        // template is linked and the component is not a template component.
        Page broken = pages.insertPage("broken", new PageLayoutConfigInfo(true), SHOP, shop, false, false, false, new String[] { header.getVPath() }, true, false);
        assertEquals(0, broken.getPageTemplates().size());
        assertFalse(((PageComponent) broken.getComponents().iterator().next()).isTemplateComponent());

        Set<String> names = new LinkedHashSet<String>(Arrays.asList("about", "faq"));
        // about already exists, so only faq is created and the count is 1. The set is also
        // expected to gain the start page name "home".
        assertEquals(1, pages.createPages(shop, (CSDir) context.getCSClient().getFile(new CSVPath(SHOP)), names));
        assertTrue(names.contains("home"));
        assertTrue(pages.pageExists(SHOP + "/faq.page"));
        // A new page next to a template goes to the template workarea. Next to a page, or for a
        // bare workarea, it goes to the site folder.
        assertEquals(TWA, pages.getNewPageVPath(shop, header.getVPath()));
        assertEquals(SHOP, pages.getNewPageVPath(shop, SHOP + "/faq.page"));
        assertEquals(SHOP, pages.getNewPageVPath(shop, WA));
    }

    @Test
    public void editsComponentsOfFixedLayoutPage() throws Exception {
        String v = page("fixed", "grid/2col.xml").getVPath();
        PageComponent a = pages.addComponent(v, COMP + "Banner.component", 0, "left");
        // The four-argument form appends to the area. After a and b the order is Banner@left0,
        // News@left1.
        PageComponent b = pages.addComponent(v, COMP + "News.component", 0, "left");
        // The extra index 0 inserts c at the front of left, which shifts Banner to 1 and News to
        // 2.
        PageComponent c = pages.addComponent(v, COMP + "News.component", 0, "left", 0);
        pages.renameComponent(v, c.getId(), "First");
        assertEquals("Banner@left1 News@left2 First@left0", components(pages.getPage(v).getComponents()));
        // Moving c to right index 0 closes the gap in left, giving Banner@left0 and News@left1.
        pages.changeComponentArea(v, c.getId(), "right", 0);
        assertEquals("Banner@left0 News@left1 First@right0", components(pages.getPage(v).getComponents()));
        // Copies get the prefix and are appended to right after First@right0, in the order the ids
        // are listed.
        List<?> copies = pages.duplicateComponents(v, a.getId() + "," + c.getId(), "Copy ", "right");
        assertEquals("Copy Banner@right1 Copy First@right2", components(copies));
        pages.deleteComponents(v, a.getId());
        // Deleting Banner renumbers left, so News becomes left0. The listing runs through left and
        // then right.
        assertEquals("News@left0 First@right0 Copy Banner@right1 Copy First@right2", components(pages.getPage(v).getComponents()));
        // The copy of News is appended as right3, and the original is deleted.
        assertEquals("Moved News@right3", components(pages.duplicateAndDeleteComponents(v, b.getId(), "Moved ", "right")));
        pages.hideComponent(v, c.getId());
        assertEquals("hidden", pages.getPage(v).getComponent(c.getId()).getContainerProperties().getPageEditVisibility());
        pages.showComponent(v, c.getId());
        assertEquals("visible", pages.getPage(v).getComponent(c.getId()).getContainerProperties().getPageEditVisibility());
        pages.clear(v);
        assertEquals(0, pages.getPage(v).getComponents().size());
    }

    @Test
    public void editsFreeStylePageParametersAndProperties() throws Exception {
        String v = page("free", null).getVPath();
        PageComponent a = pages.addComponent(v, COMP + "Banner.component", 5, null);
        PageComponent b = pages.addComponent(v, COMP + "News.component", 2, null);
        PageEditForm form = new PageEditForm();
        form.setVpath(v);
        form.setComponentIDs(new String[] { a.getId(), b.getId() });
        // The second, fifth and last numbers are not decoded here. The first number, 300, differs
        // from Banner's stored width of 200, and the fifth, 20, is expected to come back as left.
        form.setPosition(a.getId(), 300, 0, 50, 10, 20, 1);
        // Width 200 equals News's stored width, so its width is not expected to count as changed.
        form.setPosition(b.getId(), 200, 0, 50, 0, 0, 3);
        pages.updateComponentContainerPositions(form);
        Page p = pages.getPage(v);
        assertTrue(p.getComponent(a.getId()).getContainerProperties().isWidthChanged());
        assertFalse(p.getComponent(b.getId()).getContainerProperties().isWidthChanged());
        assertEquals(20, p.getComponent(a.getId()).getContainerProperties().getLeft());
        String header = template("header", null, false).getVPath();
        pages.addComponent(header, COMP + "Banner.component", 9, null);
        pages.updatePage(header, false);
        // The template's one component raises the page to three components, while
        // getPageComponents is expected to return only the page's own Banner and News.
        pages.applyTemplateToPage(v, header);
        assertEquals(3, pages.getPage(v).getComponents().size());
        assertEquals("Banner News", components(pages.getPageComponents(v)));

        ParameterHash params = new ParameterHash();
        params.put("q", "a b");
        pages.setParameters(pages.getPage(v), params);
        QueryStringForm qs = new QueryStringForm();
        qs.setVpath(v);
        pages.getQueryString(qs);
        // The space is expected to be encoded as "+", and a trailing "&" follows each pair.
        assertEquals("q=a+b&", qs.getQueryString());
        // Parsing is expected to turn "+" back into a space and to give "z", which has no "=", an
        // empty value.
        qs.setQueryString("x=1&y=two+words&z");
        pages.setQueryString(qs);
        pages.getQueryString(qs);
        assertEquals(new ParameterHash() {{ put("x", "1"); put("y", "two words"); put("z", ""); }}, pages.getPage(v).getParameters());

        // The site itself now carries site.js and the robots meta tag.
        shop.getResources().add(new Resource("js/site.js", Resource.TYPE_JAVASCRIPT, true, true));
        shop.addMetaTag("robots", "all");
        PageProperties props = new PageProperties(pages.getPage(v).getProperties());
        props.setTitle("Free");
        props.setResources(new ArrayList<Object>(Arrays.asList(new Resource("js/site.js", "javascript", true, true),
                new Resource("js/page.js", "javascript", false, true))));
        props.setMetaTags(new ArrayList<Object>(Arrays.asList(new com.melvaza.livesite.metadata.PageMetaTag("robots", "all"),
                new com.melvaza.livesite.metadata.PageMetaTag("keywords", "shop"))));
        // The second argument makes the page private. The test then expects only page.js and one
        // meta tag stored, so entries already on the site are dropped from the page.
        pages.setPageProperties(v, true, props, shop);
        p = pages.getPage(v);
        assertEquals("Free", p.getProperties().getTitle());
        assertTrue(p.getIsPrivate());
        assertEquals("js/page.js", ((Resource) p.getProperties().getResources().get(0)).getPath());
        assertEquals(1, p.getProperties().getResources().size());
        assertEquals(1, p.getProperties().getMetaTags().size());
    }

    @Test
    public void savesWorkingCopyAndSeesLaterSaves() throws Exception {
        String v = SHOP + "/home.page";
        pages.addComponent(v, COMP + "Banner.component", 1, null);
        // Adding a component creates a working copy, and its checksum still matches the saved
        // file.
        assertTrue(pages.tempPageFileExists(v));
        assertTrue(pages.verifyChecksum(v));
        // A second context for the same user acts as a separate session with its own working copy.
        BusinessPage other = SiteStore.context("author").getBusinessPage();
        other.addComponent(v, COMP + "News.component", 1, null);
        other.updatePage(v, false);
        assertFalse(other.tempPageFileExists(v));
        // The saved file holds only the other session's News. The first session's Banner never
        // left its working copy.
        assertEquals("News", components(pages.getPage(v, SHOP, true).getComponents()));
        // The save creates revision 2, which leaves the first session's checksum stale while the
        // other session's matches.
        assertEquals(2, file(v).getRevisionNumber());
        assertEquals("false", ea(v, "PageCollisions"));
        assertFalse(pages.verifyChecksum(v));
        assertTrue(other.verifyChecksum(v));
        pages.deleteTempPage(v);
        assertFalse(pages.tempPageFileExists(v));
        assertEquals("News", components(pages.getPage(v).getComponents()));
        // Reading the page after the working copy is deleted must not create a new working copy.
        assertFalse("an unedited copy is no edit", pages.tempPageFileExists(v));

        Page p = pages.getPage(v, SHOP, true);
        p.getProperties().setTitle("Home");
        // Saving and updating attributes of a free-style page is expected to store "none" as its
        // canvas path.
        pages.savePage(file(v), p, p.getProperties().getPageLayoutConfigInfo(), shop, false);
        pages.updatePageAttributes(p, shop, file(v));
        assertEquals("Home", pages.getPage(v, SHOP, true).getProperties().getTitle());
        assertEquals("none", ea(v, "FixedLayoutCanvasPath"));
        // The VersionInfo attribute holds an object whose page id matches the page.
        assertEquals(p.getId(), ((com.melvaza.livesite.model.metadata.PageInfo) NodeHelper.getObjectEA(file(v), "TeamSite/LiveSite/VersionInfo")).getPageId());
        // Updating a page that does not exist fails with code -1.
        expectCode(-1, () -> pages.updatePage(SHOP + "/none.page", false));
    }

    @Test
    public void listsTemplatesByKind() throws Exception {
        template("header", null, false);
        template("phone", null, true);
        template("twocol", "grid/2col.xml", false);
        // The plain listing is expected to hold header and phone but leave out the fixed-layout
        // twocol.
        assertEquals("header phone", names(pages.getTemplates(TWA, "/")));
        // Boolean.TRUE is expected to list only mobile templates, and Boolean.FALSE only
        // non-mobile ones, fixed-layout included.
        assertEquals("phone", names(pages.getTemplates(TWA, "/", Boolean.TRUE)));
        assertEquals("header twocol", names(pages.getTemplates(TWA, "/", Boolean.FALSE)));
        assertEquals("twocol", names(pages.getTemplates(TWA, "/", "grid/2col.xml")));
        assertEquals("header twocol", names(pages.getTemplatesForCreatePage(TWA, "/")));
        assertEquals("phone", names(pages.getMobileTemplatesForCreatePage(TWA, "/")));
        assertEquals("grid/2col.xml", ((FileListItem) pages.getTemplates(TWA, TWA + "/twocol.template", "grid/2col.xml").get(0)).getFixedLayoutCanvasPath());

        String v = page("home2", null).getVPath();
        PageTemplate t = pages.applyTemplateToPage(v, TWA + "/header.template");
        pages.setPageTemplateVisibility(v, t.getId(), "hidden");
        assertEquals("hidden", pages.getPage(v).getPageTemplateById(t.getId()).getPageEditVisibility());
        // The stored template path is expected to resolve to the staging area, even though the
        // template was never copied there.
        assertEquals(Collections.singletonList("/livesite/main/template/STAGING/header.template"), pages.getPageTemplateVpaths(v));
        pages.deleteTemplate(v, t.getId());
        assertEquals(0, pages.getPageTemplates(v).size());
    }

    @Test
    public void undoesAndRedoesEdits() throws Exception {
        String v = page("undo", null).getVPath();
        assertNull(pages.getUndoRedoDataModelJson(v));
        PageComponent a = pages.addComponent(v, COMP + "Banner.component", 1, null);
        pages.renameComponent(v, a.getId(), "Top");
        // An add and a rename give two undo steps, so cur and max are both 2, and the next undo
        // names the rename.
        assertEquals("{\"cur\":2,\"max\":2,\"undoAction\":\"rename " + a.getId() + "\"}", pages.getUndoRedoDataModelJson(v));
        // Undo is expected to step cur to 1 and restore the name Banner. A second undo removes the
        // component.
        assertEquals(1, pages.getUndoRedoDataModel(v, SHOP, true, false).get("cur"));
        assertEquals("Banner", components(pages.getPage(v).getComponents()));
        pages.getUndoRedoDataModel(v, SHOP, true, false);
        assertEquals("", components(pages.getPage(v).getComponents()));
        // With no step left, a third undo fails with code -1.
        expectCode(-1, () -> pages.getUndoRedoDataModel(v, SHOP, true, false));
        // A redo steps cur back to 1. The single-argument call only reads the state, where max
        // stays 2.
        assertEquals(1, pages.getUndoRedoDataModel(v, SHOP, false, true).get("cur"));
        assertEquals(2, pages.getUndoRedoDataModel(v).get("max"));
        pages.hideComponent(v, a.getId());
        Map<?, ?> data = pages.getUndoRedoDataModel(v);
        // A new edit after an undo replaces the redo step: cur goes 1 to 2 and max stays 2 rather
        // than growing to 3.
        assertEquals(2, data.get("cur"));
        assertEquals(2, data.get("max"));
        // The discarded redo step is gone, so a redo now fails. The component keeps the name
        // Banner because the rename was undone.
        expectCode(-1, () -> pages.getUndoRedoDataModel(v, SHOP, false, true));
        assertEquals("Banner", components(pages.getPage(v).getComponents()));
    }

    @Test
    public void allowsCreationOnlyInWritableWorkareas() throws Exception {
        assertTrue(pages.canCreatePage(SHOP));
        assertFalse(pages.canCreatePage("/default/main/STAGING"));
        assertFalse(pages.canCreateMobilePage(SHOP));
        // The extra flag inserts "mobi" as a mobile site. Only afterwards is creating a mobile
        // page in SHOP expected to be allowed.
        context.getBusinessSite().insertSite(new Site("mobi", "<site/>"), WA, null, new String[0], false, true);
        assertTrue(pages.canCreateMobilePage(SHOP));
        assertTrue(pages.canCreateTemplate(TWA));
        assertTrue(pages.canCreateMobileTemplate(TWA));
        assertFalse(pages.canCreateTemplate("/livesite/main/template/STAGING"));
        assertFalse(pages.canCreateTemplate(WA));
        // Templates are expected to be creatable only in the template workarea, and pages not
        // there at all.
        assertFalse(pages.canCreatePage(TWA));
    }

    @Test
    public void localizesPagesIntoLocaleSites() throws Exception {
        context.getBusinessSite().insertSite(new Site("intl", "<site locale='en_US'/>"), WA, null, new String[0], false);
        // intl_fr has intl as its parent, and it is the only locale site, for fr_FR.
        context.getBusinessSite().insertSite(new Site("intl_fr", "<site locale='fr_FR'/>"), WA, WA + "/sites/intl", new String[0], true);
        String v = pages.insertPage("products", WA + "/sites/intl").getVPath();
        pages.addComponent(v, COMP + "News.component", 1, null);
        pages.updatePage(v, false);
        assertTrue(pages.canPageBeLocalized(v));
        // There is one entry per configured locale, in configuration order. en_US reports no
        // locale site even though it is the master's locale.
        assertEquals("[en_US:NO_LOCALE_SITE, fr_FR:AVAILABLE, de_DE:NO_LOCALE_SITE]", pages.getLocaleAvailability(v).toString());
        Map<?, ?> result = pages.createLocalizedPages(v, Arrays.asList(Locale.FRANCE, Locale.GERMANY));
        String fr = WA + "/sites/intl_fr/products.page";
        // German has no locale site and is expected to be skipped. The French page gets an empty
        // value in the result map.
        assertEquals(Collections.singletonMap(fr, ""), result);
        assertEquals("News", components(pages.getPage(fr).getComponents()));
        assertEquals(LocaleAvailability.TYPE.LOCALIZED_PAGE_EXISTS, ((LocaleAvailability) pages.getLocaleAvailability(v).get(1)).getType());
        assertFalse(pages.canPageBeLocalized(v));
        // Each locale is expected to map to the locale site's default.site file.
        assertEquals(WA + "/sites/intl_fr/default.site", pages.getChildPageLocale(v).get(Locale.FRANCE).toString());
    }

    @Test
    public void rendersPagesAndTheirScripts() throws Exception {
        // site.js contains a closing script tag, which is expected to be stripped from the munged
        // output.
        store.file(WA + "/js/site.js", "var a; </SCRIPT>");
        store.file(WA + "/js/page.js", "var b;");
        shop.getResources().add(new Resource("js/site.js", "javascript", true, true));
        // Saving the site file stores the resource added to shop, so rendering picks up site.js.
        context.getBusinessSite().saveSiteFile(shop, file(SHOP + "/default.site"));
        String v = page("free", null).getVPath();
        PageComponent a = pages.addComponent(v, COMP + "Banner.component", 1, null);
        PageProperties props = new PageProperties(pages.getPage(v).getProperties());
        props.setResources(new ArrayList<Object>(Arrays.asList(new Resource("js/page.js", "javascript", false, true))));
        pages.setPageProperties(v, false, props, shop);
        Page free = pages.getPage(v);
        assertEquals("/sites/shop/", pages.getPageUrlPrefix(free));
        String html = pages.getPageHtml(free, context.getSession().getPreferences());
        assertTrue(html, html.contains("<base href=\"/sites/shop/\"/>") && html.contains("id=\"" + a.getId() + "\""));
        // The site's script comes first and then the page's, each followed by a newline.
        assertEquals("var a; \nvar b;\n", pages.getMungedJavascript(free));

        String f = page("fixed", "grid/2col.xml").getVPath();
        PageComponent b = pages.addComponent(f, COMP + "News.component", 0, "right");
        // "gone" is not an area of the canvas, so this Banner becomes an orphan component.
        pages.addComponent(f, COMP + "Banner.component", 0, "gone");
        FixedLayoutCanvasInfo info = pages.getFixedLayoutCanvasInfo(pages.getPage(f));
        assertEquals(2, info.getCanvas().getAreas().size());
        html = pages.getPageHtml(pages.getPage(f), null);
        assertTrue(html, html.contains("<div class=\"iw_area\" id=\"right\"><div class=\"iw_component\" id=\"" + b.getId()));
        // Rendering is expected to write 2col.css next to the canvas file.
        assertTrue(new File(tmp.getRoot(), "default/main/WORKAREA/wa/iwov-resources/fixed-layout/grid/2col.css").isFile());
        assertTrue(pages.fixedLayoutPageHasOrphanComponents(pages.getPage(f), info.getCanvas().getAreas()));
        // The test expects the orphan Banner to be gone from the page by this point, leaving only
        // News.
        assertEquals("News@right0", components(pages.getPage(f).getComponents()));
        // With right as the only area, the remaining News is expected not to be an orphan.
        assertFalse(pages.fixedLayoutPageHasOrphanComponents(pages.getPage(f), Arrays.asList(new FixedLayoutArea("right"))));
    }

    @Test
    public void reIdsPagesAndTemplates() throws Exception {
        String v = SHOP + "/home.page";
        PageComponent a = pages.addComponent(v, COMP + "Banner.component", 1, null);
        pages.updatePage(v, false);
        ReIdHelper helper = new ReIdHelper();
        helper.rememberNewId(a.getId(), "42");
        // The saved page's component is expected to take the id 42 mapped in the helper.
        pages.reIdPage(v, shop, helper);
        assertEquals("42", ((PageComponent) pages.getPage(v).getComponents().iterator().next()).getId());
        Page t = template("header", null, false);
        PageComponent b = pages.addComponent(t.getVPath(), COMP + "News.component", 1, null);
        helper.rememberNewId(b.getId(), "43");
        pages.reIdTemplate(t.getVPath(), shop, helper);
        // The template's new id 43 is expected in the saved template, read with the flag set.
        assertEquals("43", pages.getPage(t.getVPath(), SHOP, true).getComponent("43").getId());
        // The template is locked and given a dependency attribute. updateTemplateDependencies is
        // expected to unlock it and remove that attribute.
        file(t.getVPath()).lock("x");
        NodeHelper.setStringEA(file(t.getVPath()), "TeamSite/LiveSite/DependentURIs", "a;b");
        pages.updateTemplateDependencies();
        assertFalse(file(t.getVPath()).isLocked());
        assertNull(ea(t.getVPath(), "DependentURIs"));
    }

    @Test
    public void listsWorkareasHoldingPage() {
        // Each entry is expected to pair a workarea as label with the site folder and a trailing
        // slash as value.
        assertEquals(Collections.singletonList(new LabelValueBean(WA, SHOP + "/")).toString(), pages.getWorkareas(SHOP, "home", "shop").toString());
        assertEquals(0, pages.getWorkareas(SHOP, "none", "shop").size());
    }

    private static void expectCode(int code, Runnable call) {
        try {
            // If the call returns normally the test fails. Exceptions other than BusinessException
            // are not caught and propagate.
            call.run();
            fail("expected code " + code);
        } catch (BusinessException e) {
            assertEquals(code, e.getCode());
        }
    }
}
