/*
 * Tests page planning, rendering and saving, preview seed URLs and the email publish delegate, all
 * against one local preview HTTP server that the class starts once. Before each test, setUp builds
 * a fresh store in a temporary folder through store(), which writes two components and two site
 * files and registers three pages. plan() turns page or folder paths into PageGeneration objects
 * that name a destination under html/ and the site name. generatePages and generatePageContent
 * then render those objects through the server. clear() removes the per-test system properties,
 * while the server's port property lives until stopRenderer.
 */
package com.galberio.livesite.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.livesite.SiteStore;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.galberio.livesite.iw.servlet.preview.seed.SeedDal;
import com.galberio.teamsite.workflow.task.campaign.impl.EmailCampaignPublishTaskUPS;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSSimpleFile;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.business.generate.PageGeneration;
import com.melvaza.livesite.business.generate.PageGenerationException;
import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.EmailCollateral;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.iw.servlet.preview.PreviewModes;
import com.melvaza.livesite.iw.servlet.preview.PreviewRenderer;
import com.melvaza.livesite.iw.servlet.preview.seed.Seed;
import com.melvaza.livesite.iw.servlet.preview.seed.SeedParser;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.rule.Segment;
import com.melvaza.livesite.runtime.rendering.optimize.OptimostContext;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.util.NodeHelper;
import com.sun.net.httpserver.HttpServer;

/** BusinessPageGenerator, SeedDal and the email publish delegate: pages planned and rendered through the preview server stand-in, preview seeds, the email delegate. */
public class PageGenerationTest {
    /**
     * Workarea path that every page, site and output path in these tests is built from.
     */
    public static final String WA = "//localhost/default/main/WORKAREA/default";
    public static final String OFFER = WA + "/sites/campaigns/email-offer.page";
    private static HttpServer renderer;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LiveSiteContextUPS context;
    private BusinessPageGenerator generator;
    private File mail;

    @BeforeClass
    public static void startRenderer() throws Exception {
        // Started once so that the port property already holds the server's port when any seed or
        // generation needs it.
        renderer = startPreviewServer();
    }

    @AfterClass
    public static void stopRenderer() {
        // stop(0) closes at once. The port property is cleared afterwards so later classes do not
        // see a port with no server behind it.
        renderer.stop(0);
        System.clearProperty("iwwebd.http_port");
    }

    /** The preview server stand-in on a free port, which becomes the iwwebd port. */
    public static HttpServer startPreviewServer() throws Exception {
        // Port 0 lets the system pick a free port, and the bound port is then read back from the
        // server's address.
        HttpServer server = PreviewRenderer.start(0);
        System.setProperty("iwwebd.http_port", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    /** Sites campaigns and news, their pages made through BusinessPage, and the Spring context; mail goes to the folder. */
    public static LiveSiteContextUPS store(File root, File mail) throws Exception {
        SiteStore store = new SiteStore(root).areas("/default/main/WORKAREA/default/sites/news/world", "/livesite/main/component/WORKAREA/c");
        // The mail folder property is set before the Spring context is created below, and clear()
        // removes it after each test.
        System.setProperty("livesite.mail.dir", mail.getPath());
        ApplicationContextUtils.createApplicationContext(new String[] {"file:src/main/resources" + File.separator + "teamsite-resource-config.xml"});
        // The first %s is the component name and the second is the paragraph inside CDATA.
        // Greeting keeps $lead.firstName as literal text, and the email test expects it filled in
        // per lead.
        String component = "<Component name=\"%s\"><Data><Datum><![CDATA[<p>%s</p>]]></Datum></Data></Component>";
        store.file("/livesite/main/component/WORKAREA/c/Greeting.component", String.format(component, "Greeting", "Dear $lead.firstName,"));
        store.file("/livesite/main/component/WORKAREA/c/Offer.component", String.format(component, "Offer", "Our offers"));
        // Only campaigns and news get a site file. The page under news/world is planned under
        // html/news/world, so it goes with the news site.
        store.file(WA + "/sites/campaigns/default.site", "<site/>");
        store.file(WA + "/sites/news/default.site", "<site/>");
        LiveSiteContextUPS context = SiteStore.context("author");
        // email-offer gets Greeting then Offer, and the rendering test checks that this order is
        // kept.
        page(context, WA + "/sites/campaigns", "email-offer", "Greeting", "Offer");
        page(context, WA + "/sites/news", "front", "Offer");
        page(context, WA + "/sites/news/world", "today", "Greeting");
        return context;
    }

    /**
     * Inserts the page, adds each component at its array index so page order matches argument
     * order, then calls updatePage(vpath, false).
     */
    private static void page(LiveSiteContextUPS context, String folder, String name, String... components) {
        BusinessPage pages = context.getBusinessPage();
        pages.insertPage(name, folder);
        String vpath = folder + "/" + name + ".page";
        for (int i = 0; i < components.length; i++) {
            pages.addComponent(vpath, "/livesite/main/component/WORKAREA/c/" + components[i] + ".component", i, null);
        }
        pages.updatePage(vpath, false);
    }

    @Before
    public void setUp() throws Exception {
        // A new folder each test, so no files or mails carry over between tests.
        mail = tmp.newFolder("mail");
        context = store(tmp.getRoot(), mail);
        generator = context.getBusinessPageGenerator();
    }

    @After
    public void clear() {
        // The port property is not in this list, because it must live for the whole class;
        // iwwebd.host is set by a test below.
        for (String p : new String[] {"cssdk.store.root", "livesite.workdir", "livesite.mail.dir", "iwwebd.host"}) {
            System.clearProperty(p);
        }
    }

    /**
     * Each path may be a page or a folder. The pattern html/${siteName} plus the suffix gives, for
     * OFFER with ".html", the destination html/campaigns/email-offer.html.
     */
    private List<PageGeneration> plan(String suffix, String... vpaths) {
        return generator.getPageGenerations(vpaths, suffix, "html/${siteName}", WA, null);
    }

    /**
     * Keeps only the relative destinations, in plan order, so tests can compare them as plain
     * strings.
     */
    private static List<String> destinations(List<PageGeneration> generations) {
        List<String> paths = new ArrayList<String>();
        for (PageGeneration g : generations) {
            paths.add(g.getDestinationRelativePath());
        }
        return paths;
    }

    private String read(String vpath) throws Exception {
        return NodeHelper.readFileData((CSSimpleFile) context.getCSClient().getFile(new CSVPath(vpath)));
    }

    @Test
    public void plansOnePageOrAFolderSortedWithTheNewSuffix() {
        // The news folder expands to front and world/today. The result is sorted, so email-offer
        // comes first even though it was passed last.
        assertEquals(Arrays.asList("html/campaigns/email-offer.html"), destinations(plan(".html", OFFER)));
        assertEquals(Arrays.asList("html/campaigns/email-offer.htm", "html/news/front.htm", "html/news/world/today.htm"),
                destinations(plan(".htm", WA + "/sites/news", OFFER)));
    }

    @Test
    public void collisionsAreReportedBeforeUnwritableDestinations() throws Exception {
        // An existing output file at front's destination, locked by another client, makes the plan
        // fail with code 6868 naming only front.page.
        new SiteStore(tmp.getRoot()).file(WA + "/html/news/front.html", "old");
        ((CSSimpleFile) new CSClient("bob").getFile(new CSVPath(WA + "/html/news/front.html"))).lock("mine");
        assertRefused(6868, WA + "/sites/news/front.page");
        // With the lock still in place, setting the page-collisions attribute on today.page makes
        // code 20, naming only today.page, the reported failure instead.
        NodeHelper.setStringEA((CSSimpleFile) context.getCSClient().getFile(new CSVPath(WA + "/sites/news/world/today.page")),
                "TeamSite/LiveSite/PageCollisions", "TRUE");
        assertRefused(20, WA + "/sites/news/world/today.page");
    }

    /**
     * Plans the whole sites folder and expects the refusal to carry exactly this code and a
     * one-element page list.
     */
    private void assertRefused(int code, String page) {
        try {
            plan(".html", WA + "/sites");
            fail();
        } catch (PageGenerationException e) {
            assertEquals(code, e.getCode());
            assertEquals("[" + page + "]", e.getPages().toString());
        }
    }

    @Test
    public void generatePagesSavesEachPageRenderedInComponentOrder() throws Exception {
        Site site = context.getBusinessSite().getCurrentSite(OFFER);
        // Returns the saved files in plan order, one per planned page.
        List files = generator.generatePages(plan(".html", WA + "/sites"), site, null);
        assertEquals("[" + WA + "/html/campaigns/email-offer.html, " + WA + "/html/news/front.html, " + WA
                + "/html/news/world/today.html]", files.toString());
        String html = read(WA + "/html/campaigns/email-offer.html");
        // (?s) lets .* span lines, ids are any digits, and \\$ matches the literal $ left in
        // Greeting. Greeting must come before Offer.
        assertTrue(html, html.matches("(?s).*<div class=\"component\" id=\"\\d+\"><p>Dear \\$lead.firstName,</p></div>\n"
                + "<div class=\"component\" id=\"\\d+\"><p>Our offers</p></div>.*"));
        // The dependent-URIs attribute of the saved file names both components the page uses.
        String dependencies = NodeHelper.getStringEA((CSSimpleFile) files.get(0), "TeamSite/LiveSite/DependentURIs");
        assertTrue(dependencies, dependencies.contains("Greeting.component") && dependencies.contains("Offer.component"));

        // generatePageContent returns the same rendering as the saved page but writes nothing, so
        // no .txt file appears.
        assertEquals(Collections.singletonList(html), generator.generatePageContent(plan(".txt", OFFER), site, null));
        assertFalse(new File(tmp.getRoot(), "default/main/WORKAREA/default/html/campaigns/email-offer.txt").exists());
    }

    @Test
    public void aPageTheServerCannotRenderFailsTheBatchBeforeAnyIsSaved() throws Exception {
        // The plan is made first and today.page deleted afterwards, so planning succeeds and only
        // rendering fails.
        List<PageGeneration> generations = plan(".html", WA + "/sites/news");
        Files.delete(new File(tmp.getRoot(), "default/main/WORKAREA/default/sites/news/world/today.page").toPath());
        try {
            generator.generatePages(generations, context.getBusinessSite().getCurrentSite(OFFER), null);
            fail();
        } catch (BusinessException e) {
            assertTrue(ExceptionUtils.getRootCauseMessage(e).contains("Failed to render page"));
        }
        // front is planned before world/today, so its missing output shows that nothing was saved
        // once one page failed.
        assertFalse(new File(tmp.getRoot(), "default/main/WORKAREA/default/html/news/front.html").exists());
    }

    @Test
    public void eachSeedIsStoredAndItsUrlHasTheFormOfItsMode() throws Exception {
        SeedDal dal = SeedDal.getInstance();
        Site site = context.getBusinessSite().getCurrentSite(OFFER);
        PageGeneration gen = plan(".html", OFFER).get(0);
        // Every seed path is /iw-preview/, the session string and word characters. Each row
        // expects .seed, a trailing slash for palettes, or .gen with the absolute host URL for
        // generation.
        String s = "/iw-preview/" + context.getCSClient().getContext().getSessionString() + "/\\w+";
        String host = "http://localhost:" + System.getProperty("iwwebd.http_port");
        // Each row holds the URL made, the pattern it must match and the mode that reading it back
        // must give.
        Object[][] cases = {
            {dal.seed(context, site, OFFER, PreviewModes.PAGE_TEMPLATE), s + "\\.seed", PreviewModes.PAGE_TEMPLATE},
            {dal.seed(context, site, OFFER, Segment.DEFAULT, PreviewModes.PAGE_COMPONENT), s + "\\.seed", PreviewModes.PAGE_COMPONENT},
            {dal.seedPageEditPalette(context, site, OFFER), s + "/", PreviewModes.PAGE_TEMPLATE_EDIT_PALETTE},
            {dal.seedComponentPalette(context, site, OFFER), s + "/", PreviewModes.COMPONENT_EDIT},
            {dal.seedPageTemplatePreview(context, site, OFFER, "t.template"), s + "\\.seed", PreviewModes.PAGE_TEMPLATE},
            {dal.seedKaleidoscope(context, site, OFFER, Segment.DEFAULT, new OptimostContext()), s + "\\.seed", PreviewModes.KALEIDOSCOPE},
            {dal.seedGenerateHtml(context, site, gen, null), host + s + "\\.gen", PreviewModes.HTML_GENERATION},
            {dal.seedGenerateOptimostHtml(context, site, gen, null, Segment.DEFAULT, null), host + s + "\\.gen", PreviewModes.HTML_GENERATION},
        };
        for (Object[] c : cases) {
            assertTrue((String) c[0], ((String) c[0]).matches((String) c[1]));
            // Parsing the URL and reading the stored seed must give back both the mode and the
            // OFFER path.
            Seed seed = dal.read(new SeedParser((String) c[0]));
            assertEquals(c[2], seed.getMode());
            assertEquals(OFFER, seed.getVPath());
        }
        String url = dal.seedPageComponentPreview(context, site, OFFER, "c1");
        assertEquals("c1", dal.read(new SeedParser(url)).getComponentId());
        // The component id travels in the URL as _compid_<id> before .seed, so editing it to c2
        // reads back c2.
        assertEquals("c2", dal.read(new SeedParser(url.replace(".seed", "_compid_c2.seed"))).getComponentId());
    }

    @Test
    public void aSiteWithoutPreviewServerOrAMissingHostIsRefused() {
        Site site = context.getBusinessSite().getCurrentSite(OFFER);
        try {
            // A SeedDal made with its constructor, unlike getInstance(), is refused with this
            // message.
            new SeedDal().seedComponentPalette(context, site, OFFER);
            fail();
        } catch (RuntimeException e) {
            assertEquals("No preview server found for application type: STANDARD", e.getMessage());
        }
        // An empty host property makes generation seeds fail with "host not set"; clear() removes
        // the property.
        System.setProperty("iwwebd.host", "");
        try {
            SeedDal.getInstance().seedGenerateHtml(context, site, plan(".html", OFFER).get(0), null);
            fail();
        } catch (BusinessException e) {
            assertEquals("host not set", e.getMessage());
        }
    }

    /** The addresses mailed, with each mail's subject and first paragraph. */
    public static TreeSet<String> mails(File folder) throws Exception {
        // A TreeSet sorts the lines, so the result does not depend on the order listFiles returns.
        TreeSet<String> mails = new TreeSet<String>();
        for (File f : folder.listFiles()) {
            String m = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            // Collapses each mail to address|subject|first paragraph. The lazy .*? stops at the
            // first <p>, so "To: a@x … Subject: Hi\n … <p>Dear A,</p>" becomes "a@x|Hi|Dear A,".
            mails.add(m.replaceAll("(?s)To: (\\S+).*Subject: ([^\n]*).*?<p>([^<]*)</p>.*", "$1|$2|$3"));
        }
        return mails;
    }

    @Test
    public void emailDelegateMailsEachDistinctActiveLeadOfTheActiveListsOnce() throws Exception {
        // Takes the first selected channel of the campaign and its collateral, and publishes
        // through the Spring bean that the context wires.
        Campaign newsletter = ((CampaignService) ApplicationContextUtils.getBean("campaign.CampaignService")).findById("campaign-newsletter");
        CampaignChannel channel = newsletter.getSelectedChannels().get(0);
        ((EmailCampaignPublishTaskUPS) ApplicationContextUtils.getBean("ups.emailPublishTask")).publish(context.getCSClient(), channel,
                (EmailCollateral) channel.getSelectedCollateral().getCollateralInstance());
        // Each first paragraph shows $lead.firstName replaced by that lead's first name.
        assertEquals("[ann.archer@example.com|News for Ann|Dear Ann,, cara.cole@example.com|News for Cara|Dear Cara,]", mails(mail).toString());
    }
}
