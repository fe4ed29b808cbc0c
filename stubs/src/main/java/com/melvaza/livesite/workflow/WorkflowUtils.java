// Stand-in for the host's workflow API (not the real product): the callbacks that end a task and
// the job's error log.
package com.melvaza.livesite.workflow;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.workflow.model.Callback;

public class WorkflowUtils {
    private static final Log LOG = LogFactory.getLog(WorkflowUtils.class);

    /** Completes the task along the transition (null: the task's success transition). */
    public static Callback getSuccessCallback(CSTask task, String transition) {
        return new Callback("success", task.getId(), transition, null);
    }

    public static Callback getFailureCallback(CSTask task, String transition, String comment) {
        return new Callback("failure", task.getId(), transition, comment);
    }

    public static Callback getCancelJobCallback(CSTask task, String comment) {
        return new Callback("cancelJob", task.getId(), null, comment);
    }

    public static void addError(WorkflowError error, CSWorkflow workflow) {
        LOG.error("Workflow error: " + error);
    }
}
