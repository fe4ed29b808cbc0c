// Example that does the web-task host's part (the site runtime is the host's, not this project's):
// it runs one web task bean of the project's Spring configuration for a request and prints the answer.
package com.galberio.examples;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.web.task.AbstractAjaxWebTask;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

/**
 * Usage: WebTaskRunner &lt;web task bean id&gt; &lt;area vpath&gt; &lt;request parameters, a=1&amp;b=2&gt; [name=value ...]
 * <p>
 * The name=value pairs are the variables of the task and its job. The Spring configuration is
 * file:&lt;livesite.config.dir&gt;/teamsite-resource-config.xml (default src/main/resources); the
 * store is the folder named by cssdk.store.root (default "store").
 */
public class WebTaskRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("Usage: WebTaskRunner <web task bean id> <area vpath> <request parameters> [name=value ...]");
            System.exit(2);
        }
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/iw-cc/webtask");
        Map<String, Object> parameters = new LinkedHashMap<String, Object>();
        for (String pair : args[2].split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                request.addParameter(pair.substring(0, eq), pair.substring(eq + 1));
                parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        LiveSiteContextUPS.init(System.getProperty("livesite.config.dir", "src/main/resources"), false);
        AbstractAjaxWebTask webTask = (AbstractAjaxWebTask) ApplicationContextUtils.getApplicationContext().getBean(args[0]);

        CSClient client = new CSClient(System.getProperty("cssdk.user", "author"));
        CSArea area = (CSArea) client.getRoot().lookupByVPath(new CSVPath(args[1]));
        if (area == null) {
            throw new IllegalArgumentException("No workarea or staging area at " + args[1]);
        }
        CSTask task = new CSTask(2, args[0], new CSWorkflow(Integer.getInteger("workflow.job.id", 1), variables), area,
                new String[0], variables);
        WebTaskContext context = new WebTaskContext(client, task, new TaskForm(task), parameters);
        MockHttpServletResponse response = new MockHttpServletResponse();

        webTask.execute(context, request, response);

        System.out.println(context.getForward() != null ? "Forward: " + context.getForward()
                : response.getContentType() + "\n" + response.getContentAsString());
        System.exit(0);
    }
}
