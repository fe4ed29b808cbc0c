/*
 * Runs the campaign publish web task beans from the Spring context on mock HTTP requests. Each
 * bean gets a CSTask with id 7 in workflow 42, whose variables each test supplies, on a store
 * rooted in a temporary folder. The XML reply is checked for the job and task ids, area vpath,
 * callback name and messages, and for the forward path or error element. For publish, the mails
 * sent and the campaign's stored publish date are checked as well.
 */
package com.melvaza.livesite.workflow.web.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

import com.galberio.livesite.business.PageGenerationTest;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.workflow.task.form.TaskForm;

/** The AJAX web tasks and the campaign publish web tasks run as the site runtime runs them (WebTaskRunner's way). */
public class WebTasksTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CSClient client;
    private CSArea area;

    @Before
    public void setUp() throws Exception {
        // The workarea folder is created under the store root before the client looks up its
        // vpath.
        new File(tmp.getRoot(), "default/main/WORKAREA/default").mkdirs();
        System.setProperty("cssdk.store.root", tmp.getRoot().getPath());
        client = new CSClient("author");
        area = (CSArea) client.getRoot().lookupByVPath(new CSVPath("//localhost/default/main/WORKAREA/default"));
        ApplicationContextUtils.createApplicationContext(new String[] {"file:src/main/resources" + File.separator + "teamsite-resource-config.xml"});
    }

    @After
    public void tearDown() {
        System.clearProperty("cssdk.store.root");
    }

    /** Runs the bean for the request parameters with the task/job variables; the answered document, or null on a forward. */
    static Document run(String bean, WebTaskContext context, String... parameters) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/iw-cc/webtask");
        // Parameters come as name, value pairs.
        for (int i = 0; i < parameters.length; i += 2) {
            request.addParameter(parameters[i], parameters[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        ((AbstractAjaxWebTask) ApplicationContextUtils.getApplicationContext().getBean(bean)).execute(context, request, response);
        String xml = response.getContentAsString();
        // An empty body means the task wrote no reply and forwarded instead, hence null.
        return xml.isEmpty() ? null : DocumentHelper.parseText(xml);
    }

    /**
     * Variables come as name, value pairs. The task is built with id 7 in workflow 42, the ids the
     * replies must echo as Task and Job.
     */
    WebTaskContext context(String... variables) {
        Map<String, String> vars = new HashMap<String, String>();
        for (int i = 0; i < variables.length; i += 2) {
            vars.put(variables[i], variables[i + 1]);
        }
        CSTask task = new CSTask(7, "Publish", new CSWorkflow(42, vars), area, new String[0], vars);
        return new WebTaskContext(client, task, new TaskForm(task), Collections.<String, Object>emptyMap());
    }

    @Test
    public void completeTaskAnswersTheCallbackAndSuccessMessage() throws Exception {
        Document doc = run("webtask.DelegatingCampaignPublishWebTask", context("SuccessMessage", "Done"), "method", "completeTask");
        assertEquals("42", doc.valueOf("/WebTaskResponse/Job/@Id"));
        assertEquals("7", doc.valueOf("/WebTaskResponse/Task/@Id"));
        assertEquals("/default/main/WORKAREA/default", doc.valueOf("/WebTaskResponse/Task/AreaVpath"));
        assertEquals("success", doc.valueOf("/WebTaskResponse/Callback/@Name"));
        assertEquals("Done", doc.valueOf("/WebTaskResponse/Messages/Message"));

        // error=TRUE switches the callback to failure and drops the Messages element, even though
        // SuccessMessage is set.
        doc = run("webtask.DelegatingCampaignPublishWebTask", context("SuccessMessage", "Done"), "method", "completeTask", "error", "TRUE");
        assertEquals("failure", doc.valueOf("/WebTaskResponse/Callback/@Name"));
        assertNull(doc.selectSingleNode("//Messages"));
    }

    @Test
    public void cancelJobAnswersTheCancelCallbackAndNoMethodForwardsToTheView() throws Exception {
        Document doc = run("webtask.DelegatingCampaignPublishWebTask", context(), "method", "cancelJob");
        assertEquals("/workflow/cancelJob?taskId=7", doc.valueOf("/WebTaskResponse/Forward/@Path"));

        WebTaskContext context = context();
        // With no method parameter nothing is written; the view forward is left on the context
        // instead.
        assertNull(run("webtask.DelegatingCampaignPublishWebTask", context));
        assertEquals("redirect:/webtask/campaignPublish.jsp", context.getForward().toString());
    }

    @Test
    public void aFailingMethodAnswersTheErrorDocument() throws Exception {
        Document doc = run("webtask.DelegatingCampaignPublishWebTask", context(), "method", "noSuchMethod");
        // The error text is the assertion message, so a mismatch shows the whole error.
        assertTrue(doc.valueOf("/WebTaskResponse/Error"), doc.valueOf("/WebTaskResponse/Error").contains("No task method noSuchMethod"));
        assertEquals("7", doc.valueOf("/WebTaskResponse/Task/@Id"));
    }

    @Test
    public void publishMailsTheCampaignThroughTheChannelsWebTaskAndSavesThePublishDate() throws Exception {
        // The preview server renders the pages to be mailed. The finally block stops it and clears
        // the port, mail and work folder properties so later tests start without them.
        HttpServer renderer = PageGenerationTest.startPreviewServer();
        try {
            File mail = tmp.newFolder("mail");
            PageGenerationTest.store(tmp.getRoot(), mail);
            // This bean takes custom_job_params as a campaign name, unlike the JSON campaignId
            // form the other bean reads.
            Document doc = run("webtask.DelegatingCampaignPublishWebTaskUPS", context("custom_job_params", "Newsletter"), "method", "publish");
            // A successful publish answers with just Job and Task elements, in that order, and no
            // Error.
            assertEquals("[Job, Task]", names(doc));
            // One mail per lead, each entry joining address, subject and greeting with '|'.
            assertEquals("[ann.archer@example.com|News for Ann|Dear Ann,, cara.cole@example.com|News for Cara|Dear Cara,]",
                    PageGenerationTest.mails(mail).toString());
            assertNotNull(((CampaignService) ApplicationContextUtils.getBean("campaign.CampaignService")).findById("campaign-newsletter").getLastPublishDate());
        } finally {
            renderer.stop(0);
            System.clearProperty("iwwebd.http_port");
            System.clearProperty("livesite.mail.dir");
            System.clearProperty("livesite.workdir");
        }
    }

    private static String names(Document doc) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (Object e : doc.getRootElement().elements()) {
            names.add(((org.dom4j.Element) e).getName());
        }
        return names.toString();
    }

    @Test
    public void publishOfAnUnknownCampaignAnswersTheErrorDocument() throws Exception {
        // An unknown campaignId in the JSON form ends in a NullPointerException, which the reply
        // reports in the Exception attribute of Error.
        Document doc = run("webtask.DelegatingCampaignPublishWebTask", context("custom_job_params_0", "{\"campaignId\":\"none\"}"), "method", "publish");
        assertEquals("java.lang.NullPointerException", doc.valueOf("/WebTaskResponse/Error/@Exception"));
        // The name-based bean reports a campaign it cannot find as an error retrieving the
        // campaignId.
        doc = run("webtask.DelegatingCampaignPublishWebTaskUPS", context("custom_job_params", "No such campaign"), "method", "publish");
        assertTrue(doc.valueOf("/WebTaskResponse/Error").contains("error retrieving the campaignId"));
        // a channel whose publisher bean does not exist stops the publish: no publish date
        doc = run("webtask.DelegatingCampaignPublishWebTaskUPS", context("custom_job_params", "Spring Launch"), "method", "publish");
        assertTrue(doc.valueOf("/WebTaskResponse/Error").contains("twitterPublishTask"));
        assertNull(((CampaignService) ApplicationContextUtils.getBean("campaign.CampaignService")).findById("campaign-spring-launch").getLastPublishDate());
    }
}
