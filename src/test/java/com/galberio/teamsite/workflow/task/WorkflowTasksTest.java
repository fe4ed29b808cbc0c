/*
 * Runs the workflow tasks on a content store kept in a temporary folder, calling execute as the
 * engine would. Each test writes files into one French workarea and builds a CSExternalTask with
 * Success and Failure transitions plus any extra variables. It then inspects the chosen
 * transition, its comment and the files left behind. The auto tagger is exercised against the web
 * application and against a stub HTTP server. The RSS download runs against a WebAppServer on a
 * free port. The translation cleanup reads a manifest written under the folder named by
 * g11n.translation.dir.
 */
package com.galberio.teamsite.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.teamsite.workflow.WebAppServer;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.sun.net.httpserver.HttpServer;

/** Runs the workflow tasks as the engine does, on a store in a temporary folder. */
public class WorkflowTasksTest {
    /**
     * Files written by file() lie under the store root followed by this same path.
     */
    private static final String AREA = "/default/main/WORKAREA/fr";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File area;

    @Before
    public void store() throws Exception {
        // Both properties are cleared after each test so that no later test reuses a deleted
        // folder.
        System.setProperty("cssdk.store.root", tmp.newFolder("store").getPath());
        System.setProperty("g11n.translation.dir", new File(tmp.getRoot(), "translation").getPath());
        area = new File(tmp.getRoot(), "store" + AREA);
        area.mkdirs();
    }

    @After
    public void clear() {
        System.clearProperty("cssdk.store.root");
        System.clearProperty("g11n.translation.dir");
    }

    /**
     * Writes UTF-8 content under the workarea. With a locale, it also writes a sidecar folder
     * .<name>.cs whose attributes.properties sets G11N/Locale, the value the cleanup task compares
     * with each DCR. With null, the file gets no attributes.
     */
    private File file(String path, String content, String locale) throws Exception {
        File f = new File(area, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        if (locale != null) {
            File sidecar = new File(f.getParentFile(), "." + f.getName() + ".cs");
            sidecar.mkdirs();
            Files.write(new File(sidecar, "attributes.properties").toPath(), ("G11N/Locale=" + locale).getBytes());
        }
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Each extra variable is split at its first '=', so values may contain '='. An entry with no
     * '=' makes indexOf return -1 and substring throw.
     */
    private CSExternalTask run(CSURLExternalTask code, String[] files, String... vars) throws Exception {
        Map<String, String> variables = new LinkedHashMap<String, String>();
        variables.put("iw_success_transition", "Success");
        variables.put("iw_failure_transition", "Failure");
        for (String v : vars) {
            variables.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
        }
        CSClient client = new CSClient("workflow");
        // The area is looked up through a client created after store() set the store root, so it
        // resolves into this test's folder.
        CSArea csArea = (CSArea) client.getRoot().lookupByVPath(new CSVPath(AREA));
        CSExternalTask task = new CSExternalTask(2, "task", new CSWorkflow(1, variables), csArea, files, variables);
        code.execute(client, task, new Hashtable<Object, Object>());
        return task;
    }

    @Test
    public void autoTaggerTagsEachFileThroughTheWebApplication() throws Exception {
        file("templatedata/a.xml", "<a/>", null);
        file("templatedata/b.xml", "<b/>", null);
        WebAppServer server = WebAppServer.on8080(() -> new WebAppServer(8080));
        try {
            CSExternalTask task = run(new CallAutoTaggerTask(), new String[] { "templatedata/a.xml", "templatedata/b.xml" });
            assertEquals("Success", task.getTransition());
            assertEquals("Auto tagging complete", task.getTransitionComment());
        } finally {
            server.stop();
        }
    }

    @Test
    public void autoTaggerFailedCallOrErrorReplyTakesFailure() throws Exception {
        file("templatedata/a.xml", "<a/>", null);
        file("templatedata/error.xml", "<e/>", null);
        // A plain JDK HttpServer takes port 8080 in place of the web application. It answers HTTP
        // 500 with no body (length -1), except for a query naming error.xml, which gets 200 with
        // an ERROR reply. This way both failure paths of the tagger are taken.
        HttpServer server = WebAppServer.on8080(() -> HttpServer.create(new InetSocketAddress("localhost", 8080), 0));
        server.createContext("/", exchange -> {
            boolean error = exchange.getRequestURI().getQuery().contains("error.xml");
            byte[] body = "<servletResponse><response>ERROR</response></servletResponse>".getBytes();
            exchange.sendResponseHeaders(error ? 200 : 500, error ? body.length : -1);
            exchange.getResponseBody().write(error ? body : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            for (String f : new String[] { "templatedata/a.xml", "templatedata/error.xml" }) {
                // The file name is the assertion message, so a failure shows which of the two
                // cases took the wrong transition.
                assertEquals(f, "Failure", run(new CallAutoTaggerTask(), new String[] { f }).getTransition());
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rssTaskStoresTheFeedAndFailsOnABadUrl() throws Exception {
        // Port 0 is passed and the URL is built from the port getPort reports, so this test does
        // not compete for 8080.
        WebAppServer server = new WebAppServer(0);
        try {
            File out = new File(tmp.getRoot(), "rss/feed.xml");
            String url = "http://localhost:" + server.getPort() + "/iw-cc/rss/";
            CSExternalTask task = run(new DownloadFromRSSTask(), new String[0], "RSS_feed_URL=" + url + "feed.xml", "RSS_File_Path=" + out);
            assertEquals("Success", task.getTransition());
            assertTrue(read(out).contains("Spring launch announced"));

            // A feed the server does not have must give Failure; a separate output path leaves the
            // first file alone.
            task = run(new DownloadFromRSSTask(), new String[0], "RSS_feed_URL=" + url + "none.xml", "RSS_File_Path=" + out + "2");
            assertEquals("Failure", task.getTransition());
        } finally {
            server.stop();
        }
    }

    @Test
    public void schedulePublishTakesSuccess() throws Exception {
        CSExternalTask task = run(new SchedulePublishCampaignTask(), new String[0], "campaign=Spring");
        assertEquals("Success", task.getTransition());
        assertEquals("Scheduled Publish Campaign", task.getTransitionComment());
    }

    /**
     * Writes translation/1/manifest.txt: a header line, then for each target a unit line naming
     * the English source and an fr_FR line naming its copy in this workarea. For t/a.xml that is
     * "unit /default/main/WORKAREA/en/t/a.xml" then "fr_FR=/default/main/WORKAREA/fr/t/a.xml".
     */
    private void manifest(String... targets) throws Exception {
        StringBuilder sb = new StringBuilder("# job 1\n");
        for (String t : targets) {
            sb.append("unit /default/main/WORKAREA/en/").append(t).append("\nfr_FR=").append(AREA).append('/').append(t).append('\n');
        }
        File m = new File(tmp.getRoot(), "translation/1/manifest.txt");
        m.getParentFile().mkdirs();
        Files.write(m.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A DCR whose dcrLocale is filled in by String.format; the non-ASCII title checks that
     * rewriting keeps UTF-8 text intact.
     */
    private static final String DCR = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<record><dcrLocale>%s</dcrLocale><title>Café</title></record>";

    @Test
    public void cleanupWritesTheLocaleAttributeIntoDcrsThatDiffer() throws Exception {
        File differs = file("t/differs.xml", String.format(DCR, "en_US"), "fr_FR");
        File matches = file("t/matches.xml", String.format(DCR, "fr_FR"), "fr_FR");
        File noLocale = file("t/none.xml", "<record><title>x</title></record>", "fr_FR");
        manifest("t/differs.xml", "t/matches.xml", "t/none.xml");
        // Contents of the files that must stay unchanged, kept to compare after the task.
        String before = read(matches) + read(noLocale);

        CSExternalTask task = run(new CleanupExternalTranslationResultTask(), new String[0]);
        // The cleanup task takes an empty transition, not the Success set by run().
        assertEquals("", task.getTransition());
        assertEquals("DCR cleanup done.", task.getTransitionComment());
        assertTrue(read(differs).contains("<dcrLocale>fr_FR</dcrLocale><title>Café</title>"));
        assertEquals(before, read(matches) + read(noLocale));
        // Only the rewritten DCR gets a state.properties in its sidecar; the matching one gets
        // none.
        assertTrue(new File(matches.getParentFile(), ".differs.xml.cs/state.properties").isFile());
        assertTrue(!new File(matches.getParentFile(), ".matches.xml.cs/state.properties").exists());
    }

    @Test
    public void cleanupSkipsOtherExtensionsMissingAttributesAndFilesButGoesOn() throws Exception {
        File txt = file("t/a.txt", String.format(DCR, "en_US"), "fr_FR");
        File noEa = file("t/b.xml", String.format(DCR, "en_US"), null);
        // The upper-case .XML extension is still treated as a DCR. Listing it after a missing file
        // shows the task carries on past missing and skipped entries.
        File last = file("t/c.XML", String.format(DCR, "en_US"), "fr_FR");
        manifest("t/a.txt", "t/b.xml", "t/missing.xml", "t/c.XML");

        run(new CleanupExternalTranslationResultTask(), new String[0]);
        assertEquals(String.format(DCR, "en_US"), read(txt));
        assertEquals(String.format(DCR, "en_US"), read(noEa));
        assertTrue(read(last).contains("<dcrLocale>fr_FR</dcrLocale>"));
    }

    @Test
    public void cleanupWithoutAManifestStillTakesTheDefaultTransition() throws Exception {
        // With no manifest written, the task still completes with the empty transition.
        assertEquals("", run(new CleanupExternalTranslationResultTask(), new String[0]).getTransition());
    }
}
