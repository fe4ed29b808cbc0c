// Stand-in for the host's web-task API (not the real product): what a web task is run with (the
// user's content-server client, the task, its job and form, the request parameters) and what it
// leaves for the site runtime (a callback, a forward).
package com.melvaza.livesite.workflow.web.task;

import java.util.Map;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.form.TaskForm;

public class WebTaskContext {
    private final CSClient client;
    private final CSTask task;
    private final TaskForm form;
    private final Map<String, Object> requestParameters;
    private Callback callback;
    private ForwardAction forward;

    public WebTaskContext(CSClient client, CSTask task, TaskForm form, Map<String, Object> requestParameters) {
        this.client = client;
        this.task = task;
        this.form = form;
        this.requestParameters = requestParameters;
    }

    public CSClient getCSClient() { return client; }
    public CSTask getTask() { return task; }
    public CSWorkflow getWorkflow() { return task.getWorkflow(); }
    public TaskForm getForm() { return form; }
    public Map<String, Object> getRequestParameters() { return requestParameters; }
    public Callback getCallback() { return callback; }
    public void setCallback(Callback callback) { this.callback = callback; }
    public ForwardAction getForward() { return forward; }
    public void setForward(ForwardAction forward) { this.forward = forward; }
}
