package com.galberio.teamsite.workflow.rss;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galberio.teamsite.workflow.WebAppServer;
import com.galberio.teamsite.workflow.httpclient.RSSHttpClient;

public class RssTest {
    private static WebAppServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = new WebAppServer(0);
        base = "localhost:" + server.getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void fullPathDecodesAndAddsHtmlUnlessPresent() {
        RSSFeedStore store = new RSSFeedStore();
        String sep = File.separator;
        assertEquals("rss" + sep + "Press Releases" + sep + "a_b.html", store.makeFullPath("/Press+Releases/a%2Cb"));
        assertEquals("rss" + sep + "x.htm", store.makeFullPath("/x.htm"));
    }

    @Test
    public void httpClientPageIsStoredUnderTheBaseDir() throws Exception {
        String page = new RSSHttpClient(base, "/iw-cc/rss/feed.xml").get();
        RSSFeedStore store = new RSSFeedStore();
        store.writeFile("/test-pages/feed", page, true);
        File stored = new File(store.makeFullPath("/test-pages/feed"));
        assertEquals(page, new String(Files.readAllBytes(stored.toPath())));
        stored.delete();
        stored.getParentFile().delete();
    }
}
