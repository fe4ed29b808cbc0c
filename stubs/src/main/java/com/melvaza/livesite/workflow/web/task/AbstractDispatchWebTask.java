// Stand-in for the host's web-task API (not the real product): runs the task's public method that
// the request parameter "method" names, taking (WebTaskContext, request, response), or
// "unspecified" when there is none; afterwards a callback set by the method becomes the forward.
package com.melvaza.livesite.workflow.web.task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.melvaza.livesite.common.web.ForwardAction;

public abstract class AbstractDispatchWebTask {
    protected final Log mLogger = LogFactory.getLog(getClass());

    protected void handlePreExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
    }

    protected void handleExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String name = request.getParameter("method");
        if (name == null || name.trim().length() == 0) {
            name = "unspecified";
        }
        Method method;
        try {
            method = "execute".equals(name) ? null
                    : getClass().getMethod(name, WebTaskContext.class, HttpServletRequest.class, HttpServletResponse.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null) {
            throw new IllegalArgumentException("No task method " + name + " in " + getClass().getName());
        }
        try {
            method.invoke(this, context, request, response);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw (Error) e.getCause();
        }
    }

    protected void handlePostExecution(WebTaskContext context, HttpServletRequest request, HttpServletResponse response) {
        if (context.getCallback() != null) {
            context.setForward(new ForwardAction(context.getCallback().getPath()));
        }
    }
}
