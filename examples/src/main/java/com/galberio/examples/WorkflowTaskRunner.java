// Example that does the workflow engine's part (the engine is the host's, not this project's):
// it runs one workflow task class the way the engine does and prints the transition it chose.
package com.galberio.examples;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.melvaza.cssdk.workflow.CSWorkflow;

/**
 * Usage: WorkflowTaskRunner &lt;task class&gt; &lt;area vpath&gt; [file ...] [name=value ...]
 * <p>
 * Files are paths inside the area; the variables are given to the task and to its job. The store
 * is the folder named by the system property cssdk.store.root (default "store"). When the task
 * leaves its transition to a timer, the runner waits for it (system property
 * workflow.wait.seconds, default 120).
 */
public class WorkflowTaskRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("Usage: WorkflowTaskRunner <task class> <area vpath> [file ...] [name=value ...]");
            System.exit(2);
        }
        List<String> files = new ArrayList<String>();
        Map<String, String> variables = new LinkedHashMap<String, String>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                files.add(args[i]);
            }
        }
        CSClient client = new CSClient(System.getProperty("cssdk.user", "workflow"));
        CSArea area = (CSArea) client.getRoot().lookupByVPath(new CSVPath(args[1]));
        if (area == null) {
            throw new IllegalArgumentException("No workarea or staging area at " + args[1]);
        }
        CSWorkflow job = new CSWorkflow(Integer.getInteger("workflow.job.id", 1), variables);
        CSExternalTask task = new CSExternalTask(2, args[0], job, area, files.toArray(new String[0]), variables);

        // As the host does, start the project's site layer and Spring context (folder: system property livesite.config.dir).
        LiveSiteContextUPS.init(System.getProperty("livesite.config.dir", "src/main/resources"), false);
        CSURLExternalTask code = (CSURLExternalTask) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        code.execute(client, task, new Hashtable<Object, Object>());

        String transition = task.awaitTransition(1000L * Integer.getInteger("workflow.wait.seconds", 120));
        for (String comment : task.getComments()) {
            System.out.println("Comment: " + comment);
        }
        if (task.getDescription() != null) {
            System.out.println("Description: " + task.getDescription());
        }
        System.out.println(transition == null ? "No transition chosen"
                : "Transition: \"" + transition + "\" (" + task.getTransitionComment() + ")");
        System.exit(0);
    }
}
