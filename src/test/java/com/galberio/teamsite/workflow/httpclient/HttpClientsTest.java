/*
 * Starts one WebAppServer on a free port for the whole class and points the HTTP clients at it
 * with a base of host and port but no scheme. The tests cover servlet calls, URL building from
 * bundle defaults, encoding of argument values, the empty result on failure, campaign JSON parsing
 * and storing a fetched page. A null path makes a client use its default servlet path.
 */
package com.galberio.teamsite.workflow.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galberio.teamsite.workflow.WebAppServer;
import com.galberio.teamsite.workflow.json.CampaignElement;
import com.galberio.teamsite.workflow.json.CampaignFeed;
import com.galberio.teamsite.workflow.json.CampaignJSONHelper;
import com.galberio.teamsite.workflow.rss.RSSFeedStore;

public class HttpClientsTest {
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
    public void autoTaggerClientReachesTheServlet() {
        AutoTaggerHttpClient client = new AutoTaggerHttpClient(base, null);
        client.addArgument("dcrPaths", "templatedata/a.xml");
        assertTrue(client.post().contains("<response>SUCCESS</response>"));
        // After resetArguments the servlet reports dcrPaths missing, so arguments do not carry
        // over between calls.
        client.resetArguments();
        assertTrue(client.get().contains("<missingParameter>dcrPaths</missingParameter>"));
    }

    @Test
    public void autoTaggerUrlTakesBundleDefaultsAndAddsSchemeAndSlash() {
        Hashtable<String, String> args = new Hashtable<String, String>();
        args.put("q", "a b");
        // With no host given, host and path come from the bundle defaults, and a space is encoded
        // as %20, not +.
        assertEquals("http://localhost:8080/iw-cc/metatagger.iwov?q=a%20b", new AutoTaggerHttpClient(args, "").formatURL());
        // Host "h" and path "p" are joined with a slash that formatURL adds.
        assertEquals("http://h/p", new AutoTaggerHttpClient("h", "p").formatURL());
    }

    @Test
    public void argumentValuesWithReservedCharactersAreEncoded() {
        Hashtable<String, String> args = new Hashtable<String, String>();
        args.put("dcrPaths", "R&D #1=50%.xml");
        // &, space, #, = and % in a value are all percent-encoded, and both client types give the
        // same URL.
        assertEquals("http://h/p?dcrPaths=R%26D%20%231%3D50%25.xml", new RSSHttpClient("h", "p").formatURL(args));
        assertEquals("http://h/p?dcrPaths=R%26D%20%231%3D50%25.xml", new AutoTaggerHttpClient("h", "p").formatURL(args));
    }

    @Test
    public void failedCallReturnsEmptyString() {
        // The file handler answers 404 for this path, and the client returns "" instead of
        // throwing.
        assertEquals("", new AutoTaggerHttpClient(base, "/iw-cc/none").get());
    }

    @Test
    public void campaignClientFetchesAndParsesTheFeed() throws Exception {
        CampaignJSONHttpClient client = new CampaignJSONHttpClient(base, null);
        // The immutable type yields a whole feed; its first campaign and that campaign's first
        // lead are checked.
        client.addArgument("campaignType", "immutable");
        CampaignFeed feed = new CampaignJSONHelper().getCampaignFeed(client.get());
        assertEquals("Spring Launch", feed.getCampaigns()[0].getCampaignName());
        assertEquals("ann.archer@example.com", feed.getCampaigns()[0].getCampaignLeads()[0].getEmail());
    }

    @Test
    public void campaignClientUrlUsesProtocolFromBundle() {
        assertEquals("http://localhost:8080/iw-cc/campaignjson.iwov", new CampaignJSONHttpClient().formatURL());
    }

    @Test
    public void helperParsesASingleElementButNotAsFeed() throws Exception {
        CampaignJSONHttpClient client = new CampaignJSONHttpClient(base, null);
        // The mutable type yields a single element, which getCampaignElement accepts and
        // getCampaignFeed rejects.
        client.addArgument("campaignType", "mutable");
        String body = client.get();
        CampaignElement element = new CampaignJSONHelper().getCampaignElement(body);
        assertEquals("Summer Sale", element.getCampaignName());
        assertEquals(Integer.valueOf(2), element.getCampaignLeadsCount());
        try {
            new CampaignJSONHelper().getCampaignFeed(body);
            // AssertionError is an Error, not an Exception, so it escapes the catch below and
            // fails the test.
            throw new AssertionError("a single element is not a feed");
        } catch (Exception expected) {
        }
    }

    @Test
    public void httpClientPageIsStoredUnderTheBaseDir() throws Exception {
        String page = new RSSHttpClient(base, "/iw-cc/rss/feed.xml").get();
        RSSFeedStore store = new RSSFeedStore();
        // The vpath is resolved under the store's base directory by makeFullPath, which is read
        // back below.
        store.writeFile("/test-pages/feed", page, true);
        File stored = new File(store.makeFullPath("/test-pages/feed"));
        assertEquals(page, new String(Files.readAllBytes(stored.toPath())));
        // The file and its parent folder are removed so later runs start without them.
        stored.delete();
        stored.getParentFile().delete();
    }
}
