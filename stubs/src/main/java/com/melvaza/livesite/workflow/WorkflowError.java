// Stand-in for the host's workflow API (not the real product): an error of a job's task.
package com.melvaza.livesite.workflow;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class WorkflowError {
    private final int jobId;
    private final int taskId;
    private final String message;
    private final Exception cause;

    public WorkflowError(int jobId, int taskId, String message, Exception cause) {
        this.jobId = jobId;
        this.taskId = taskId;
        this.message = message;
        this.cause = cause;
    }

    public Element toElement() {
        Element e = DocumentHelper.createElement("Error").addAttribute("JobId", Integer.toString(jobId))
                .addAttribute("TaskId", Integer.toString(taskId));
        e.addAttribute("Exception", cause == null ? null : cause.getClass().getName());
        e.setText(message);
        return e;
    }

    public String toString() {
        return "job " + jobId + ", task " + taskId + ": " + message;
    }
}
