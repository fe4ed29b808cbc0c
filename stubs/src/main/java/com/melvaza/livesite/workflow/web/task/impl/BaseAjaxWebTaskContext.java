// Stand-in for the host's web-task API (not the real product): wraps a web-task context for an
// AJAX request; callback and forward are those of the wrapped context.
package com.melvaza.livesite.workflow.web.task.impl;

import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.web.task.AjaxWebTaskContext;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;

public class BaseAjaxWebTaskContext extends AjaxWebTaskContext {
    private final WebTaskContext context;

    private BaseAjaxWebTaskContext(WebTaskContext context) {
        super(context);
        this.context = context;
    }

    public static AjaxWebTaskContext create(WebTaskContext context) {
        return new BaseAjaxWebTaskContext(context);
    }

    public Callback getCallback() { return context.getCallback(); }
    public void setCallback(Callback callback) { context.setCallback(callback); }
    public ForwardAction getForward() { return context.getForward(); }
    public void setForward(ForwardAction forward) { context.setForward(forward); }
}
