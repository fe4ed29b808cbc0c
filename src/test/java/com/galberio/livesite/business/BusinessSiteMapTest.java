/*
 * Exercises the site map service against a temporary store holding one site, demo, whose map
 * starts with the pages home, about and contact under the default segment. Each test starts from
 * the fresh site that the setup method inserts for the author context. Node ids are looked up
 * through the node helper before calling edit, move, copy, segment, undo, page-link, alias and
 * copy operations. Results come back as XML strings or documents and are checked with XPath, so
 * most assertions depend on child listings having the /nodes/node/node shape. A second context,
 * bob, is used where the tests expect listings to be read-only and writes to fail.
 */
package com.galberio.livesite.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.livesite.SiteStore;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.common.web.BeanList;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.rule.SiteSegment;
import com.melvaza.livesite.model.sitemap.ReservedAliasTerm;
import com.melvaza.livesite.model.sitemap.SiteMapLocalizedRoot;
import com.melvaza.livesite.model.sitemap.SiteMapNode;
import com.melvaza.livesite.model.sitemap.SiteMapRoot;
import com.melvaza.livesite.model.sitemap.SiteMapXml;
import com.melvaza.livesite.model.util.ReIdHelper;

/** BusinessSiteMap: a site's map read, edited, segmented, undone, linked to pages, aliased and copied. */
public class BusinessSiteMapTest {
    /**
     * Work area under which the rules folder, the site and its map file are created; SITE and SM
     * are built from it so the paths in assertions match the ones the service returns.
     */
    private static final String WA = "/default/main/WORKAREA/shared";
    private static final String SITE = WA + "/sites/demo";
    private static final String SM = SITE + "/default.sitemap";

    /**
     * A new temporary folder per test backs the store, so each test starts from an untouched site
     * and map.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SiteStore store;
    private BusinessSiteMap maps;

    /**
     * Creates the work area and writes a segment rule file that later tests enable as rules/vip.
     * It then inserts site demo with three pages and no master site, and takes the map service
     * from the same author context.
     */
    @Before
    public void site() throws Exception {
        store = new SiteStore(tmp.getRoot()).areas(WA);
        store.file(WA + "/rules/vip.segment", "<segment><label>VIP</label><description>Gold</description></segment>");
        SiteStore.context("author").getBusinessSite().insertSite(new Site("demo", "<site/>"), WA, null,
                new String[] { "home", "about", "contact" }, false);
        maps = SiteStore.context("author").getBusinessSiteMap();
    }

    private static Document xml(String text) throws Exception {
        return DocumentHelper.parseText(text);
    }

    /** The UI id of the node with the label, in the segment (UI id). */
    private String node(String segment, String label) throws Exception {
        // Only direct children of the segment's root node are searched, so a label nested deeper
        // gives null. With duplicate labels, the first match in document order wins.
        Node id = maps.getChildNodesDocument(SM, segment).selectSingleNode("/nodes/node/node[label='" + label + "']/@id");
        return id == null ? null : id.getText();
    }

    /**
     * Joins the labels of the direct children of a node or segment with single spaces, in the
     * order the service lists them; an empty listing gives an empty string. For the untouched
     * default segment this is "about contact home".
     */
    private String labels(String nodeId) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Node n : xml(maps.getChildNodes(SM, nodeId)).selectNodes("/nodes/node/node/label")) {
            // The separator is added only once something has been appended, so there is no leading
            // space.
            sb.append(sb.length() == 0 ? "" : " ").append(n.getText());
        }
        return sb.toString();
    }

    /**
     * Builds the node form passed to create and update calls; a null page or alias is passed as
     * is.
     */
    private static SiteMapNode details(String label, String page, String alias) {
        SiteMapNode n = new SiteMapNode();
        n.setLabel(label);
        n.setPage(page);
        n.setAlias(alias);
        return n;
    }

    @Test
    public void listsSiteMapsOfSitesThatTheyMatch() throws Exception {
        BeanList roots = maps.getSiteMaps();
        SiteMapRoot root = ((SiteMapLocalizedRoot) roots.get(0)).getRoots().get(0);
        // For the author, the root for demo reports its map path, its site name and isReadOnly
        // false.
        assertEquals(SM + " demo false", root.getVpath() + " " + root.getSiteName() + " " + root.getFlag("isReadOnly"));
        assertEquals("demo", ((SiteMapLocalizedRoot) roots.get(0)).getLabel());
        assertEquals(1, maps.getSiteMapsInWorkArea(WA).size());
        assertTrue(maps.siteMapExists(SM));
        assertFalse(maps.siteMapExists(WA + "/sites/none/default.sitemap"));

        // bob sees the same map listed, but flagged read-only and not writeable.
        BusinessSiteMap bobs = SiteStore.context("bob").getBusinessSiteMap();
        assertFalse(bobs.isSiteMapWriteable(SM));
        root = ((SiteMapLocalizedRoot) bobs.getSiteMaps(false).get(0)).getRoots().get(0);
        assertTrue(root.getFlag("isReadOnly"));

        // Giving the map an id that matches no site empties getSiteMaps even though the file is
        // still there, so the listing depends on the id.
        SiteMapXml map = maps.getSiteMapXml(SM);
        map.setId("zz");
        maps.updateSiteMapXml(map);
        assertTrue(maps.getSiteMaps().isEmpty());
    }

    @Test
    public void readsSegmentsNodesAndDetails() throws Exception {
        // Asking with segment:default as the open node marks that segment auto-expand and reports
        // its three child pages.
        Document segments = xml(maps.getSegments(SM, "segment:default"));
        assertEquals("Segment.Field.Default.Name", segments.valueOf("/segments/site/segment[@default='true']/label"));
        assertEquals("true 3", segments.valueOf("//segment/@auto-expand") + " " + segments.valueOf("//segment/@child-count"));
        // The document form of the segment list gives an empty label where the string form gives
        // the default label key.
        assertEquals("", maps.getSegmentsDocument(SM).valueOf("//segment/label"));
        assertEquals("about contact home", labels("segment:default"));
        String home = node("segment:default", "home");
        // An array of ids returns one child listing per id under the root, two here.
        Document both = xml(maps.getChildNodes(SM, new String[] { "segment:default", home }));
        assertEquals(2, both.getRootElement().elements().size());
        // The XML details give the page as a full vpath, while the bean gives the name relative to
        // the site without the extension.
        assertEquals(SITE + "/home.page", xml(maps.getNodeDetailsXml(SM, home)).valueOf("/node/page-vpath"));
        assertEquals("home", maps.getNodeDetails(SM, home).getPage());
        Document site = xml(maps.getSiteDetailsXml(SM));
        assertEquals("demo " + WA, site.valueOf("/site/name") + " " + site.valueOf("/site/workarea"));
        assertEquals("Segment.Field.Default.Name", site.valueOf("/site/segments/site/segment/label"));
    }

    @Test
    public void editsNodesIntoTheFile() throws Exception {
        String about = node("segment:default", "about");
        String home = node("segment:default", "home");
        // createNode returns the set of parent ids it changed; with no linked ids this holds only
        // about.
        assertEquals(Collections.singleton(about), maps.createNode(SM, details("Team", "about", "team"), about, 0, null));
        String team = xml(maps.getChildNodes(SM, about)).valueOf("//node[label='Team']/@id");
        // Renames home to Start with alias start; home still holds a valid id afterwards, so
        // updates keep node ids.
        maps.updateNodeDetails(SM, home, details("Start", "home", "start"), null);
        assertEquals("start", maps.getNodeDetails(SM, home).getAlias());

        // Index 0 under about puts Start before Team, and the move sets no prompt. The copy below,
        // appended with -1, sets the prompt to removedAliases.
        Document moved = xml(maps.moveNode(SM, home, about, 0, null));
        assertEquals("about contact", labels("segment:default"));
        assertEquals("Start Team", labels(about));
        assertEquals("", moved.valueOf("/nodes/@prompt"));
        assertTrue(xml(maps.copyNode(SM, team, about, -1, null)).valueOf("/nodes/@prompt").equals("removedAliases"));
        assertEquals("Start Team Team", labels(about));

        // With no linked nodes, tryMoveNode moves directly; -1 appends Start after contact.
        maps.tryMoveNode(SM, home, "segment:default", -1);
        assertEquals("about contact Start", labels("segment:default"));
        maps.deleteNode(SM, about, null);
        assertEquals("contact Start", labels("segment:default"));
        // Index 2 equals the current child count of contact and Start, an append position, and is
        // allowed.
        assertTrue(maps.isDestinationAllowed(SM, "segment:default", 2));
        // An unknown source id fails with a generic move message, not a not-found one.
        try {
            maps.moveNode(SM, "node:none", home, 0, null);
            fail("no such node");
        } catch (BusinessException e) {
            assertEquals("Unable to move nodes.", e.getMessage());
        }
        // bob's delete fails at the write step while the author's context is editing the map.
        try {
            SiteStore.context("bob").getBusinessSiteMap().deleteNode(SM, home, null);
            fail("locked by author");
        } catch (BusinessException e) {
            assertEquals("Unable to write site map.", e.getMessage());
        }
    }

    @Test
    public void linkedCopiesFollowEditsUntilBroken() throws Exception {
        // Enabling the VIP segment gives it its own copies of the default segment's nodes, each
        // linked back to its source.
        maps.enableSingleSegment(SM, "rules/vip", true);
        String vip = xml(maps.getSegments(SM, null)).valueOf("//segment[label='VIP']/@id");
        assertEquals("about contact home", labels(vip));
        String about = node("segment:default", "about");
        String vipAbout = node(vip, "about");
        assertEquals(vipAbout, xml(maps.getBreakLinkageNodes(SM, about)).valueOf("/nodes/node/@id"));

        // Passing vipAbout as a linked id applies the label change there too, and createNode with
        // the same list adds Jobs under both nodes.
        maps.updateNodeDetails(SM, about, details("About us", "about", null), new String[] { vipAbout });
        assertEquals("About us", maps.getNodeDetails(SM, vipAbout).getLabel());
        maps.createNode(SM, details("Jobs", null, null), about, -1, new String[] { vipAbout });
        assertEquals("Jobs", labels(vipAbout));

        // With a linked target, tryMoveNode does not move. It returns the target and the linked
        // nodes to choose from, so the default segment is unchanged.
        Document decide = xml(maps.tryMoveNode(SM, node("segment:default", "home"), about, 0));
        assertEquals(about + " " + vipAbout, decide.valueOf("/nodes/@target") + " " + decide.valueOf("/nodes/node/@id"));
        assertEquals("About us contact home", labels("segment:default"));
        // moveNode with the linked ids repeats the move under vipAbout, putting home before Jobs.
        maps.moveNode(SM, node("segment:default", "home"), about, 0, new String[] { vipAbout });
        assertEquals("home Jobs", labels(vipAbout));

        // An empty array applies the update to about alone and drops the link: vipAbout keeps
        // About us and no linked nodes remain.
        maps.updateNodeDetails(SM, about, details("About", "about", null), new String[0]);
        assertEquals("About us", maps.getNodeDetails(SM, vipAbout).getLabel());
        assertEquals("<nodes/>", xml(maps.getBreakLinkageNodes(SM, about)).getRootElement().asXML());
    }

    @Test
    public void segmentsAreEnabledOrderedRenamedAndDeleted() throws Exception {
        store.file(WA + "/rules/kids.segment", "<segment><label>Kids</label></segment>");
        // Passing false disables rules/vip, which leaves no site segments until enableSegments
        // turns both rules on.
        maps.enableSingleSegment(SM, "rules/vip", false);
        assertTrue(maps.getSiteSegments(SM).isEmpty());
        Set<String> names = new HashSet<String>(Arrays.asList("rules/vip", "rules/kids"));
        maps.enableSegments(SM, names);
        assertEquals(2, maps.getSiteSegments(SM).size());
        SiteSegment vip = maps.getSiteSegmentByRuleName(SM, "rules/vip");
        SiteSegment kids = maps.getSiteSegmentByRuleName(SM, "rules/kids");
        // getSiteSegment accepts a segment: id, and also a node id, which resolves to the segment
        // holding that node (default for home).
        assertEquals(vip.getSegment().getId(), maps.getSiteSegment(SM, "segment:" + vip.getSegment().getId()).getSegment().getId());
        assertEquals("default", maps.getSiteSegment(SM, node("segment:default", "home")).getSegment().getId());

        // vip is disabled on the bean before prioritizing, so the prioritized list holds only the
        // enabled Kids.
        vip.setEnabled(false);
        maps.prioritizeSegments(SM, Arrays.asList(kids, vip));
        List<?> prioritized = maps.getPrioritizedSegments(SM);
        assertEquals("Kids", ((com.melvaza.livesite.model.rule.Segment) prioritized.get(0)).getLabel());
        assertEquals(1, prioritized.size());
        maps.disableAllSegments(SM);
        assertFalse(maps.hasPrioritizedSegments(SM));

        // Renaming the rule file moves the segment to the rule name gold and keeps its id.
        maps.updateSegmentPaths(Collections.singletonMap(new CSVPath(WA + "/rules/vip.segment"), new CSVPath(WA + "/rules/gold.segment")));
        assertEquals(vip.getSegment().getId(), maps.getSiteSegmentByRuleName(SM, "rules/gold").getSegment().getId());
        // Deleting by file path removes gold, leaving kids first among the site segments.
        maps.deleteSegments(new String[] { WA + "/rules/gold.segment" });
        assertEquals(kids.getSegment().getId(), maps.getSiteSegments(SM).keySet().iterator().next());

        // deleteAllSegments hands deleteSegment segment ids (deleteSegments hands it rule names)
        maps.enableSingleSegment(SM, "rules/vip", true);
        // Every site segment is removed, while the default segment's nodes stay as they were.
        maps.deleteAllSegments(SM);
        assertTrue(maps.getSiteSegments(SM).isEmpty());
        assertEquals("about contact home", labels("segment:default"));
    }

    @Test
    public void undoesAndRedoesTheLastEdit() throws Exception {
        // Only the suffix is compared; the text before the element is not checked.
        String none = "<undo-available undo=\"false\" redo=\"false\"/>";
        assertTrue(maps.isUndoAvailable().endsWith(none));
        maps.createNode(SM, details("Blog", null, null), "segment:default", -1, null);
        assertTrue(maps.isUndoAvailable().endsWith("undo=\"true\" redo=\"false\"/>"));
        maps.undo();
        assertEquals("about contact home", labels("segment:default"));
        assertTrue(maps.isUndoAvailable().endsWith("undo=\"false\" redo=\"true\"/>"));
        maps.redo();
        assertEquals("about contact home Blog", labels("segment:default"));
        // Enabling a segment clears both undo and redo, so a later redo fails with a
        // BusinessException.
        maps.enableSingleSegment(SM, "rules/vip", true);
        assertTrue(maps.isUndoAvailable().endsWith(none));
        try {
            maps.redo();
            fail("nothing to redo");
        } catch (BusinessException e) {
            assertEquals("Redo not available.", e.getMessage());
        }
    }

    @Test
    public void linksNodesToPages() throws Exception {
        String contact = node("segment:default", "contact");
        // applyPage points contact at home.page; its details then report the page as home, and
        // contact.page is left with no links.
        maps.applyPage(SITE + "/home.page", contact);
        assertEquals("home", maps.getNodeDetails(SM, contact).getPage());
        assertFalse(maps.isPageLinkedTo(SITE + "/contact.page"));
        // Moving the page inside the site rewrites the link to the new relative path, start/home.
        // Moving it into another site's folder leaves nothing linked to the old path.
        maps.updatePagePath(SITE + "/home.page", SITE + "/start/home.page");
        assertEquals("start/home", maps.getNodeDetails(SM, contact).getPage());
        maps.updatePagePath(SITE + "/start/home.page", WA + "/sites/other/home.page");
        assertFalse(maps.isPageLinkedTo(SITE + "/start/home.page"));
        maps.clearLinksToPage(SITE + "/about.page");
        assertFalse(maps.isPageLinkedTo(SITE + "/about.page"));

        List<String> pages = new ArrayList<String>();
        // Page entries carry relative names, here about, contact and home. With "/" a directory
        // node is returned, whose entries carry full vpaths.
        for (Node n : xml(maps.getPages(SM)).selectNodes("/nodes/node[@type='page']/value")) {
            pages.add(n.getText());
        }
        assertEquals("[about, contact, home]", pages.toString());
        Document dir = xml(maps.getPages(SM, "/"));
        assertEquals(SITE + "/about.page", dir.valueOf("/node/nodes/node[label='about']/value"));
    }

    @Test
    public void collectsAliases() throws Exception {
        String about = node("segment:default", "about");
        // Giving about the alias info yields a term holding that alias and about's id; getNodeId
        // returns the id without the node: prefix.
        maps.updateNodeDetails(SM, about, details("about", "about", "info"), null);
        Set<?> aliases = maps.getSegmentAliases(SM, "default");
        ReservedAliasTerm term = (ReservedAliasTerm) aliases.iterator().next();
        assertEquals("info " + about, term.getAlias() + " node:" + term.getNodeId());
        maps.enableSingleSegment(SM, "rules/vip", true);
        // After VIP is enabled, the site-wide set holds two terms, each typed site and named demo.
        Set<?> site = maps.getSiteMapAliases(SM);
        assertEquals(2, site.size());
        for (Object o : site) {
            assertEquals("site demo", ((ReservedAliasTerm) o).getType() + " " + ((ReservedAliasTerm) o).getName());
        }
        // Retypes in place the terms that belong to about's id; only one of the two matches, since
        // the VIP copy has its own id.
        maps.setNodeTypeForAlias(about, site);
        int nodes = 0;
        for (Object o : site) {
            nodes += ((ReservedAliasTerm) o).getType().equals("node") ? 1 : 0;
        }
        assertEquals(1, nodes);
    }

    @Test
    public void copiesAndReIdsSiteMaps() throws Exception {
        BusinessSite sites = SiteStore.context("author").getBusinessSite();
        // Inserting copy with SITE as its master copies the map. The map id is the base-36 form of
        // the new site's id, and node ids start with node:<map id>-.
        sites.insertSite(new Site("copy", "<site/>"), WA, SITE, new String[] { "home" }, false);
        Site copy = sites.getSite(WA + "/sites/copy/default.site");
        String copyMap = WA + "/sites/copy/default.sitemap";
        SiteMapXml map = maps.getSiteMapXml(copyMap);
        assertEquals(UniqueIDGenerator.convert10to36(copy.getId()), map.getId());
        assertTrue(maps.getChildNodesDocument(copyMap, "default").valueOf("//node/node/@id").startsWith("node:" + map.getId() + "-"));
        assertEquals(2, maps.getSiteMaps().size());

        // The helper maps the old map id to k9; reIdSiteMap rewrites the map id and the node id
        // prefixes to match.
        ReIdHelper helper = new ReIdHelper();
        helper.rememberNewId(map.getId(), "k9");
        maps.reIdSiteMap(copyMap, helper);
        assertEquals("k9", maps.getSiteMapXml(copyMap).getId());
        assertTrue(maps.getChildNodesDocument(copyMap, "default").valueOf("//node/node/@id").startsWith("node:k9-"));
    }

    @Test
    public void openNodesAreLoadedIntoTheNextSession() throws Exception {
        // This call records segment:default as open. A new author context that asks with an
        // unknown node still gets auto-expand, so the open state outlives the first service
        // instance.
        maps.getSegments(SM, "segment:default");
        Document next = xml(SiteStore.context("author").getBusinessSiteMap().getSegments(SM, "node:none"));
        assertEquals("true", next.valueOf("//segment/@auto-expand"));
    }
}
