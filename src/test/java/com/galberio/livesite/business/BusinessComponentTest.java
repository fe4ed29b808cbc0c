/*
 * Exercises the component operations of a business-component object taken from the "author"
 * context. The store has an ordinary workarea holding site "shop", a component workarea and
 * component staging. Most tests build a component through form, insert it into the component
 * workarea and then check attributes, reads, listings, validation messages, preview pages or
 * permissions. submit copies a component file and its attribute folder into staging, after which
 * the tests expect the component to count as existing and moved. Each test builds its store afresh
 * in a temporary folder, so tests share no state.
 */
package com.galberio.livesite.business;

import static com.galberio.livesite.SiteStore.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.livesite.SiteStore;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.file.impl.CsFileDal;
import com.melvaza.livesite.model.FileListItem;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.BaseComponent;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.util.NodeHelper;
import com.melvaza.livesite.web.site.form.ComponentForm;

/** BusinessComponent: components created, read, listed, validated, previewed and checked through BusinessComponent. */
public class BusinessComponentTest {
    private static final String WA = "/default/main/WORKAREA/wa";
    private static final String CW = "/livesite/main/component/WORKAREA/c";
    private static final String STAGING = "/livesite/main/component/STAGING";
    /**
     * String.format fills the body. An empty body gives a minimal stylesheet, and "<xsl:bogus/>"
     * gives one that is well-formed but holds an unknown instruction.
     */
    private static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>%s</xsl:stylesheet>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SiteStore store;
    private LiveSiteContextUPS context;
    private BusinessComponent components;

    @Before
    public void store() throws Exception {
        store = new SiteStore(tmp.getRoot()).areas(WA, CW, STAGING);
        context = SiteStore.context("author");
        components = context.getBusinessComponent();
        // The site is inserted so that the form's site path WA/sites/shop exists. The first test
        // expects that path to be recorded as the component's preview site.
        context.getBusinessSite().insertSite(new Site("shop", "<site/>"), WA, null, new String[0], false);
    }

    private ComponentForm form(String name, boolean mobile) {
        ComponentForm f = new ComponentForm();
        // The generated path is not where the file ends up: insertComponent is expected to place
        // it at CW/<name>.component.
        f.setVpath(components.getNewComponentVPath(CW));
        f.setSiteVpath(WA + "/sites/shop");
        f.setName(name);
        f.setDescription(name + " box");
        f.setIsMobileComponent(mobile);
        // One Integer datum named count with value 3. The read test later finds it re-serialized
        // with double quotes.
        f.setData("<Data><Datum Name='count' Type='Integer'>3</Datum></Data>");
        f.setWidth(200);
        // One skin with id s1, name "Plain" and kind xsl. The read test expects it back as "[Plain
        // (xsl)]".
        f.setXSL("s1", "Plain", "xsl", String.format(XSL, ""));
        f.setSelectedSkin("Plain");
        return f;
    }

    /** Copies the workarea's component (with its attributes and revisions) to staging, as a submit would. */
    private void submit(String name) throws Exception {
        File from = new File(tmp.getRoot(), CW);
        File to = new File(tmp.getRoot(), STAGING);
        // The component must sit directly in the workarea root. Copying the hidden ".<name>.cs"
        // folder as well keeps its attributes and revisions in staging, the same layout
        // SiteStore.owner uses.
        FileUtils.copyFileToDirectory(new File(from, name), to);
        FileUtils.copyDirectoryToDirectory(new File(from, "." + name + ".cs"), to);
    }

    @Test
    public void createsAndUpdatesComponentsOnce() throws Exception {
        ComponentForm f = form("Phone", true);
        components.insertComponent(f);
        String v = CW + "/Phone.component";
        CSSimpleFile file = (CSSimpleFile) context.getCSClient().getFile(new CSVPath(v));
        assertEquals("component", NodeHelper.getStringEA(file, "TeamSite/LiveSite/Type"));
        assertEquals("true", NodeHelper.getStringEA(file, "TeamSite/LiveSite/IsMobile"));
        assertEquals(WA + "/sites/shop", context.getSession().getPreferences().getPreviewSiteVPath(v, true));
        try {
            // A second insert under an existing name must fail with BusinessException code 15.
            components.insertComponent(form("Phone", true));
            fail("exists");
        } catch (BusinessException e) {
            assertEquals(15, e.getCode());
        }
        BaseComponent plain = new BaseComponent();
        // The path set here is ignored. The test expects insert to derive CW/Plain.component from
        // the name.
        plain.setVPath(CW + "/ignored.component");
        plain.setName("Plain");
        components.insertComponent(plain);
        assertEquals(CW + "/Plain.component", plain.getVPath());

        BaseComponent phone = components.getBaseComponent(v);
        phone.setDescription("Phone v2");
        // The first update goes through a BaseComponent and the second through the form. Both are
        // expected to change the stored description.
        components.updateComponent(phone);
        assertEquals("Phone v2", NodeHelper.getStringEA(file, "TeamSite/LiveSite/Description"));
        f.setVpath(v);
        f.setDescription("Phone v3");
        components.updateComponent(f);
        assertEquals("Phone v3", components.getBaseComponent(v).getDescription());
        // Revision 1 still carries the original "Phone box" description. Its version field is
        // expected to read 3 after one insert and two updates.
        assertEquals("Phone box", components.getBaseComponent(v, 1).getDescription());
        assertEquals(3, components.getBaseComponent(v, 1).getVersion());

        ReIdHelper helper = new ReIdHelper();
        // The helper maps the form's old id to "555", and reIdComponent is expected to write that
        // id into the stored component.
        helper.rememberNewId(f.getID(), "555");
        components.reIdComponent(v, helper);
        assertEquals("555", components.getBaseComponent(v).getId());
        // Given a component's own path, the method is still expected to return a new numeric file
        // name in CW.
        assertTrue(components.getNewComponentVPath(v).matches(CW + "/\\d+\\.component"));
        // There is no staged copy yet, so revision 1 has no version path. After submit, revision 2
        // resolves to the staging path with a ";2" suffix.
        assertNull(components.getComponentVersionVPath(v, 1));
        submit("Phone.component");
        assertEquals(STAGING + "/Phone.component;2", components.getComponentVersionVPath(v, 2));
    }

    @Test
    public void readsComponentsAndFillsForms() throws Exception {
        ComponentForm f = form("Phone", true);
        components.insertComponent(f);
        String v = CW + "/Phone.component";
        ComponentForm read = new ComponentForm();
        read.setVpath(v);
        // Passing a form fills it in place with id, description, width, mobile flag and data, and
        // returns the skin list.
        List<?> skins = components.getBaseComponent(read);
        assertEquals("[Plain (xsl)]", skins.toString());
        assertEquals(f.getID(), read.getID());
        assertEquals("Phone box", read.getDescription());
        assertEquals(200, read.getWidth());
        assertTrue(read.getIsMobileComponent());
        assertTrue(read.getData().contains("<Datum Name=\"count\" Type=\"Integer\">3</Datum>"));
        assertTrue(components.isMobileComponent(v));
        // componentExists is expected to be false until a copy is in staging.
        assertFalse(components.componentExists(v));
        submit("Phone.component");
        assertTrue(components.componentExists(v));
        // The ordinary workarea holds no Phone.component, yet the test expects the staged
        // component named Phone to be returned.
        assertEquals("Phone", components.getBaseComponentFromPage(WA + "/Phone.component").getName());
        assertTrue(components.componentMoved(v));
        assertEquals(STAGING + "/Phone.component", components.getMovedComponentVPath(v));
    }

    @Test
    public void listsComponentsImagesAndDcrs() throws Exception {
        components.insertComponent(form("Phone", true));
        components.insertComponent(form("Banner", false));
        // These raw files have no component type attributes. News and the DCR sit in sub, and
        // pic.gif sits two levels down.
        store.file(CW + "/sub/News.component", "<Component name='News'/>");
        store.file(CW + "/logo.png", "png");
        store.file(CW + "/sub/deep/pic.gif", "gif");
        store.file(CW + "/sub/article.xml", "<record><Description>An article</Description></record>", "TeamSite/Templating/DCR/Type=news/article");
        // The default listing is expected to hold Banner and the folder sub, but not the mobile
        // Phone. Names come in case-insensitive order, as "deep Phone sub" below shows.
        assertEquals("Banner sub", names(components.getComponents(CW, "/")));
        assertEquals("Banner sub", names(components.getRegularComponents(CW, "/")));
        assertEquals("Phone sub", names(components.getMobileComponents(CW, "/")));
        // With these flags the expected result holds no folder names and includes News from sub.
        assertEquals("Banner News", names(components.getComponents(CW, "/", true, false)));
        // With three flags only the mobile Phone is expected among components, listed together
        // with the folders deep and sub.
        assertEquals("deep Phone sub", names(components.getComponents(CW, "/", true, true, true)));
        // The second argument can be a folder path, which lists that folder's contents: the
        // subfolder deep and News.
        assertEquals("deep News", names(components.getComponents(CW, CW + "/sub")));
        // Images are expected from any depth: logo.png at the root and pic.gif in sub/deep.
        assertEquals("logo pic", names(components.getAllImages(CW, "/")));
        List<?> dcrs = components.getDCRs(CW, "/");
        assertEquals("article", names(dcrs));
        // The DCR's description is expected to come from its Description element.
        assertEquals("An article", ((FileListItem) dcrs.get(0)).getDescription());
        assertEquals("Phone box", ((FileListItem) components.getMobileComponents(CW, "/").get(0)).getDescription());
    }

    @Test
    public void validatesDataPropertiesAndSkins() throws Exception {
        store.file(WA + "/js/site.js", "var a;");
        // The file datum "js/site.js" is checked through this data access object rooted at WA, so
        // the file written above makes it pass.
        FileDal dal = new CsFileDal(WA, context.getCSClient());
        ComponentForm f = form("Box", false);
        f.setData("<Data><Datum Name='n' Type='Integer'>3</Datum><Datum Name='t' Required='true' Default='Hi'/><Datum Name='s' Type='File'>js/site.js</Datum></Data>");
        f.setProperties("<Properties><Datum Name='cache' Type='Integer'>60</Datum></Properties>");
        // The html-kind skin holds text that is not XML. The first assertion still expects no
        // stylesheet error.
        f.setXSL("h", "Html", "html", "<not xml");
        // The three results are joined with spaces, and each is expected to print as "[]" for this
        // valid form. Note that t is required but has a Default.
        assertEquals("[] [] []", components.validateData(f, dal) + " " + components.validateProperties(f, dal) + " " + components.validateStylesheets(f));
        f.setData("<Data><Datum Name='n' Type='Integer'>three</Datum><Datum Name='t' Required='true'/><Datum Name='s' Type='File'>js/none.js</Datum></Data>");
        // One message per faulty datum, in document order, each a key followed by the datum name
        // in brackets: bad integer, required with no value or default, missing file.
        assertEquals("[Component.Error.Integer[n], Component.Error.Required[t], Component.Error.File[s]]", components.validateData(f, dal).toString());
        f.setData("<Data><Datum>x</Datum></Data>");
        assertEquals("[Entry Datum has no Name]", components.validateData(f, dal).toString());
        f.setData("<Datum/>");
        // A document whose root is not Data yields a root error naming the expected element.
        assertEquals("[Component.Error.DOM.Data.Root[Data]]", components.validateData(f, dal).toString());
        f.setData("<Data>");
        // Malformed XML yields exactly one error, and its text is not checked.
        assertEquals(1, components.validateData(f, dal).size());
        f.setProperties("<Props/>");
        assertEquals("[Component.Error.DOM.Properties.Root[Properties]]", components.validateProperties(f, dal).toString());
        f.setXSL("b", "Bad", "xsl", String.format(XSL, "<xsl:bogus/>"));
        f.setXSL("c", "Worse", "xsl", "<nope");
        // Two failing xsl skins are added, and the result is expected to name "Bad", the first
        // one.
        assertEquals("Bad", components.validateStylesheets(f).getName());
    }

    @Test
    public void previewsComponentInWorkingCopy() throws Exception {
        ComponentForm f = form("Box", false);
        components.insertComponent(f);
        f.setVpath(CW + "/Box.component");
        // The preview takes its path and the container width 200 from the form.
        Page preview = components.getComponentPreviewPage(f);
        assertEquals(f.getVpath(), preview.getVPath());
        assertEquals(200, preview.getComponent(f.getID()).getContainerProperties().getWidth());
        // The stored container data takes precedence over the form afterwards. Width 999 on the
        // form is ignored, and the last argument, 6, comes back as left.
        components.updateContainer(f.getVpath(), f.getID(), 320, 240, 5, 6);
        f.setWidth(999);
        assertEquals(320, components.getComponentPreviewPage(f).getComponent(f.getID()).getContainerProperties().getWidth());
        assertEquals(6, components.getComponentPreviewPage(f).getComponent(f.getID()).getContainerProperties().getLeft());
        // Deleting the temporary component drops the stored container, so the form's width 999
        // takes effect again.
        components.deleteTempComponent(f.getVpath());
        assertEquals(999, components.getComponentPreviewPage(f).getComponent(f.getID()).getContainerProperties().getWidth());
        String html = context.getBusinessPage().getPageHtml(components.getComponentPreviewPage(f), context.getSession().getPreferences());
        // The HTML is expected to place the component at left 0 and top 0 with the form's width.
        assertTrue(html, html.contains("id=\"" + f.getID() + "\" style=\"position:absolute;left:0px;top:0px;width:999px"));
    }

    @Test
    public void allowsComponentsOnlyInWritableComponentWorkareas() throws Exception {
        components.insertComponent(form("Box", false));
        store.file(CW + "/logo.png", "png");
        // The test expects creation only in the component workarea, not in component staging and
        // not in an ordinary workarea.
        assertTrue(components.canCreateComponent(CW));
        assertFalse(components.canCreateComponent(STAGING));
        assertFalse(components.canCreateComponent(WA));
        assertTrue(components.canEditComponent(CW + "/Box.component"));
        // Editing needs a .component file in an existing workarea. A png, or a path in the missing
        // workarea "none", is refused.
        assertFalse(components.canEditComponent(CW + "/logo.png"));
        assertFalse(components.canEditComponent("/livesite/main/component/WORKAREA/none/Box.component"));
        // User bob is expected to be refused editing author's component.
        assertFalse(SiteStore.context("bob").getBusinessComponent().canEditComponent(CW + "/Box.component"));
    }
}
