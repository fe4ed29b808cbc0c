/*
 * Runs DelegatingCampaignPublishURLTask through a CSExternalTask that carries the campaign type
 * and both transition names as variables, then reads back the transition the task chose. One
 * WebAppServer is started for the whole class. Each test instead gets a new temporary folder and a
 * new Spring context, whose Twitter output file and mail folder point into that folder. Outcomes
 * are checked through the Spring campaign and lead services and through the lines written to the
 * posts file.
 */
package com.galberio.teamsite.workflow.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galberio.teamsite.workflow.WebAppServer;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.campaign.service.LeadService;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.spring.ApplicationContextUtils;

/** Campaign publishing and the Twitter delegate: the task run as the workflow engine runs it, against the feed on port 8080 (the bundle's). */
public class DelegatingCampaignPublishURLTaskTest {
    /**
     * Expected as the only posted line when the found campaign's own Twitter channel publishes.
     */
    private static final String OWN_TWEET = "Spring Launch: the new spring line is here";
    /**
     * Expected as the only posted line when the reference channel publishes instead.
     */
    private static final String REFERENCE_TWEET = "Follow us for our latest campaigns";
    /**
     * Shared by every test; the failure test stops it and must start it again before finishing, or
     * later tests find no feed.
     */
    private static WebAppServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Path posts;

    @BeforeClass
    public static void startFeedServer() throws Exception {
        server = WebAppServer.on8080(() -> new WebAppServer(8080));
    }

    @AfterClass
    public static void stopFeedServer() {
        server.stop();
    }

    @Before
    public void startSpring() throws IOException {
        posts = tmp.getRoot().toPath().resolve("posts.txt");
        // Set before the context is built from teamsite-resource-config.xml so its beans can see
        // them. posts.txt is only named here, not created, so a missing file means nothing was
        // posted.
        System.setProperty("livesite.twitter.file", posts.toString());
        System.setProperty("livesite.mail.dir", tmp.newFolder("mail").toString());
        ApplicationContextUtils.createApplicationContext(new String[] {"file:src/main/resources" + File.separator + "teamsite-resource-config.xml"});
    }

    @Test
    public void feedPublishesTheFoundCampaignsReferenceChannelAndCreatesTheMissingOne() throws Exception {
        assertEquals("Published", run("immutable"));
        Campaign found = campaign("Spring Launch");
        assertNotNull(found.getLastPublishDate());
        // the reference channel with the id of the campaign's Twitter channel, with its own tweet
        assertEquals(Arrays.asList(REFERENCE_TWEET), Files.readAllLines(posts));
        assertEquals("Cole", lead("cara.cole@example.com").getLastName());
    }

    @Test
    public void singleElementCreatesTheMissingCampaignWithItsLeads() throws Exception {
        assertEquals("Published", run("mutable"));
        assertEquals("Drake", lead("dan.drake@example.com").getLastName());
        assertEquals("Evans", lead("eve.evans@example.com").getLastName());
        // The mutable feed creates a campaign rather than finding one, and no tweet file appears.
        assertTrue(Files.notExists(posts));
    }

    @Test
    public void twitterChannelOfTheFoundCampaignPostsItsTweet() throws Exception {
        // Renaming the stored campaign makes the mutable feed's Summer Sale entry match it. The
        // found-campaign path with its own Twitter channel is then taken instead of creating a
        // campaign.
        campaign("Spring Launch").setName("Summer Sale");
        assertEquals("Published", run("mutable"));
        assertEquals(Arrays.asList(OWN_TWEET), Files.readAllLines(posts));
        assertNotNull(campaign("Summer Sale").getLastPublishDate());
    }

    @Test
    public void feedServerDownTakesTheFailureTransition() throws Exception {
        server.stop();
        // Hold the port with a server that drops every connection, so no other run answers in its place.
        ServerSocket down = WebAppServer.on8080(() -> new ServerSocket(8080, 50, InetAddress.getByName("localhost")));
        new Thread(() -> {
            try {
                while (true) {
                    down.accept().close();
                }
            } catch (IOException closed) {
            }
        }).start();
        try {
            // With the feed unreachable, the task must still return and select the failure
            // transition variable's value rather than throw.
            assertEquals("Failed", run("immutable"));
        } finally {
            down.close();
            // Restarts the shared feed server even when the assertion fails, for the tests that
            // follow.
            server = WebAppServer.on8080(() -> new WebAppServer(8080));
        }
    }

    private static String run(String campaignType) throws Exception {
        Map<String, String> vars = new LinkedHashMap<String, String>();
        vars.put("iw_campaign_type", campaignType);
        vars.put("iw_success_transition", "Published");
        vars.put("iw_failure_transition", "Failed");
        // The workflow and the task share one variables map; no area and an empty file list are
        // passed.
        CSExternalTask task = new CSExternalTask(2, "publish", new CSWorkflow(1, vars), null, new String[0], vars);
        new DelegatingCampaignPublishURLTask().execute(new CSClient("workflow"), task, new Hashtable<Object, Object>());
        return task.getTransition();
    }

    private static Campaign campaign(String name) {
        CampaignService service = (CampaignService) ApplicationContextUtils.getBean("campaign.CampaignService");
        // get(0) throws IndexOutOfBoundsException when no campaign has that name.
        return service.findBySearchArguments(Arrays.asList(SearchArguments.eq("name", name))).get(0);
    }

    private static Lead lead(String email) {
        LeadService service = (LeadService) ApplicationContextUtils.getBean("campaign.LeadService");
        List<Lead> found = service.findBySearchArguments(Arrays.asList(SearchArguments.eq("email", email)));
        // Exactly one lead per e-mail is required, so a publish that creates the same lead twice
        // fails the test.
        assertEquals(1, found.size());
        return found.get(0);
    }
}
