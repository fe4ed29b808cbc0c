/*
 * Drives the two servlets through Spring's mock servlet objects. Each test initialises a servlet
 * under a given name, sends one GET with its parameters and reads back whatever the servlet wrote.
 * AutoTaggerServlet must report SUCCESS with its action name, or an ERROR naming the missing
 * dcrPaths. CampaignJSONServlet must serve one JSON file per campaignType and close the stream it
 * opened. For an unknown or missing type it must answer an ERROR document.
 */
package com.galberio.teamsite.workflow.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

public class ServletsTest {

    /**
     * The context is rooted at src/main/webapp, so resources the servlets load come from the web
     * application's real files, relative to the working directory.
     */
    private static String call(HttpServlet servlet, String name, String... params) throws Exception {
        return call(new MockServletContext("src/main/webapp", new FileSystemResourceLoader()), servlet, name, params);
    }

    /**
     * The name given to the config here is the one the AutoTagger reply later reports as its
     * action.
     */
    private static String call(MockServletContext context, HttpServlet servlet, String name, String... params) throws Exception {
        servlet.init(new MockServletConfig(context, name));
        MockHttpServletRequest request = new MockHttpServletRequest(context, "GET", "/x");
        // Parameters come as name, value pairs; an odd count indexes past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        servlet.service(request, response);
        return response.getContentAsString();
    }

    @Test
    public void autoTaggerAnswersSuccessForDcrPaths() throws Exception {
        Document doc = DocumentHelper.parseText(call(new AutoTaggerServlet(), "metatagger", "dcrPaths", "a,b"));
        assertEquals("SUCCESS", doc.valueOf("/servletResponse/response"));
        assertEquals("metatagger", doc.valueOf("/servletResponse/action"));
    }

    @Test
    public void autoTaggerNamesTheMissingParameter() throws Exception {
        Document doc = DocumentHelper.parseText(call(new AutoTaggerServlet(), "metatagger"));
        assertEquals("ERROR", doc.valueOf("/servletResponse/response"));
        assertEquals("dcrPaths", doc.valueOf("//missingParameter"));
    }

    @Test
    public void campaignFeedServesEachTypeItsFile() throws Exception {
        assertTrue(call(new CampaignJSONServlet(), "campaignjson", "campaignType", "mutable").contains("\"Summer Sale\""));
        assertTrue(call(new CampaignJSONServlet(), "campaignjson", "campaignType", "immutable").contains("\"campaigns\""));
    }

    @Test
    public void campaignFeedClosesTheFileItServes() throws Exception {
        List<String> closed = new ArrayList<String>();
        // Wraps every resource stream so that each call to close records its path; the list then
        // shows which files the servlet closed.
        MockServletContext context = new MockServletContext("src/main/webapp", new FileSystemResourceLoader()) {
            @Override
            public InputStream getResourceAsStream(String path) {
                return new FilterInputStream(super.getResourceAsStream(path)) {
                    @Override
                    public void close() throws IOException {
                        closed.add(path);
                        super.close();
                    }
                };
            }
        };
        call(context, new CampaignJSONServlet(), "campaignjson", "campaignType", "mutable");
        // Exactly one close of the mutable file is expected, so a stream left open or closed twice
        // changes the list.
        assertEquals(Arrays.asList("/ccpro/mutable.json"), closed);
    }

    @Test
    public void campaignFeedRejectsOtherOrMissingTypes() throws Exception {
        // An unrecognised type is answered with a possibleValues element pointing back at
        // campaignType, while an absent one is answered as missingParameter.
        Document bad = DocumentHelper.parseText(call(new CampaignJSONServlet(), "campaignjson", "campaignType", "other"));
        assertEquals("ERROR", bad.valueOf("/servletResponse/response"));
        assertEquals("campaignType", bad.valueOf("//possibleValues/@relatedParameter"));
        Document none = DocumentHelper.parseText(call(new CampaignJSONServlet(), "campaignjson"));
        assertEquals("campaignType", none.valueOf("//missingParameter"));
    }
}
