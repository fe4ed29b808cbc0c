package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.common.cssdk.CSXmlUtils;
import com.melvaza.livesite.common.web.AjaxUtils;
import com.melvaza.livesite.common.web.ContextRedirectForwardAction;
import com.melvaza.livesite.common.web.ForwardAction;
import com.melvaza.livesite.dom4j.Dom4jUtils;
import com.melvaza.livesite.workflow.WorkflowError;
import com.melvaza.livesite.workflow.WorkflowUtils;
import com.melvaza.livesite.workflow.model.Callback;
import com.melvaza.livesite.workflow.task.form.TaskForm;
import com.melvaza.livesite.workflow.web.task.impl.BaseAjaxWebTaskContext;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * <p/>
 * This class offers an abstract implementation of a workflow task which
 * answers requests with an XML response document, and provides reasonable
 * default behaviors for methods like <code>completeTask</code> and
 * <code>cancelJob</code>, as well as additional convenience methods
 * for handling AJAX-related logic.
 * <p/>
 * The response XML document is comprised of a single &lt;WebTaskResponse&gt;
 * element which contains either the workflow and task elements or a
 * &lt;Job&gt; and &lt;Task&gt; pair, plus any forward, callback, error or
 * messages added during execution.
 * </p>
 *       
 */
public abstract class AbstractAjaxWebTask extends AbstractDispatchWebTask {

    private String mViewPath;

    public static final String ELEMENT_MESSAGES = "Messages";

    public static final String ELEMENT_MESSAGE = "Message";
    
    /** Message to add to the AJAX response document once the task completes successfully. */
    public static final String VAR_SUCCESS_MESSAGE = "SuccessMessage";

    public AbstractAjaxWebTask() { }

    /**
     * Main handler for all requests to dispatch-based workflow tasks.  This
     *  method provides exception handling and writes the XML response
     *  document where appropriate.
     * @param context
     * @param request
     * @param response
     */
    public void execute(WebTaskContext context, HttpServletRequest request,
        HttpServletResponse response) {
        ForwardAction fwd = null;
        Document doc = null;
        try{
            // The handlers all work on ctx. The forward is copied back to the caller's context
            // below so the caller sees their result.
            AjaxWebTaskContext ctx = BaseAjaxWebTaskContext
                    .create(context);
            // Order matters: pre-execution installs the base response document that task methods
            // append to. Post-execution then turns any forward into an element of that document.
            handlePreExecution(ctx, request, response);
            handleExecution(ctx, request, response);
            handlePostExecution(ctx, request, response);
            fwd = ctx.getForward();
            context.setForward(fwd);
            doc = ctx.getResponseDocument();
            // A forward takes precedence: the XML document is written only when no forward is set.
            // Post-execution clears the forward once it has been moved into the document.
            if (fwd == null && doc != null){
                AjaxUtils.writeResponseDocument(doc, response);
                if (mLogger.isDebugEnabled())
                    mLogger.debug("execute: task execution complete. " +
                        "wrote XML response document.");
            }
            else {
                if (mLogger.isDebugEnabled())
                    mLogger.debug("execute: task execution complete. forward: "+
                        (fwd != null ? fwd.toString() : "null"));
            }
        }
        catch (Exception ex){
            mLogger.error("Error during task execution: " +
                ex.getMessage(), ex);
            // Whatever document the handlers built is discarded in favour of a fresh base document
            // carrying only the error. The error is also recorded on the workflow, and the forward
            // is cleared so that only XML is sent.
            WorkflowError error = new WorkflowError(context.getWorkflow().getId(),
                context.getTask().getId(), "Error during task execution: " +
                ex.getMessage(), ex);
            doc = createBaseResponseDocument(context);
            doc.getRootElement().add(error.toElement());
            WorkflowUtils.addError(error, context.getWorkflow());
            AjaxUtils.writeResponseDocument(doc, response);
            context.setForward(null);
        }
    }

    protected void handlePreExecution(WebTaskContext context,
            HttpServletRequest request, HttpServletResponse response){
        AjaxWebTaskContext ctx = (AjaxWebTaskContext)context;
        // The document is set before any task method runs, so methods can add to it without null
        // checks.
        ctx.setResponseDocument(createBaseResponseDocument(ctx));
    }

    /**
     * Executes post-task handling logic, including the addition of any
     *  forward to the response document.
     * @param context the current WebTaskContext.
     * @param request
     * @param response
     */
    @Override
    protected void handlePostExecution(WebTaskContext context,
            HttpServletRequest request, HttpServletResponse response){
        AjaxWebTaskContext ctx = (AjaxWebTaskContext)context;
        // Without a callback nothing is done here. Any forward stays on the context and is not
        // copied into the document.
        if (context.getCallback() != null){
            super.handlePostExecution(context, request, response);
            ForwardAction fwd = context.getForward();
            Document doc = ctx.getResponseDocument();
            /* If task method did not render the response document,
             * do so here for consistency and convenience to sub-classes.
             */
            if (doc == null){
                doc = createBaseResponseDocument(context);
                ctx.setResponseDocument(doc);
            }
            // The forward is carried inside the XML instead. Clearing it below makes execute write
            // the document rather than forward.
            if (fwd != null){
                doc.getRootElement().add(fwd.toElement());
                context.setForward(null); // Prevent LS module processing.
            }
        }
    }

    /**
     * Overrides the default implementation to provide better support  for
     *  asynchronous communication.
     * @param context  current WebTaskContext.
     * @param servletRequest  the current HttpServletRequest.
     * @param servletResponse the current HttpServletResponse.
     */
    public void cancelJob(WebTaskContext context,
            HttpServletRequest servletRequest,
            HttpServletResponse servletResponse){
        context.setCallback(WorkflowUtils.getCancelJobCallback(
            context.getTask(), null));
    }
    
    /**
     * Overrides the default implementation to provide better support  for
     *  asynchronous communication. In order to provide simpler support
     *  for exchanging data between AJAX logic and JSP views, this method
     *  also checks for a task variable called 'SuccessMessage' whose
     *  value should contain a message to display to the user upon
     *  successful task completion.  
     * @param context  current WebTaskContext.
     * @param request  the current HttpServletRequest.
     * @param response the current HttpServletResponse.
     */
    public void completeTask(WebTaskContext context,
            HttpServletRequest request,
            HttpServletResponse response){
        AjaxWebTaskContext ctx = (AjaxWebTaskContext)context;
        Callback callback = context.getCallback();
        // Only the literal "true", in any case, marks an error. A missing or different value means
        // success.
        boolean error = "true".equalsIgnoreCase(
            request.getParameter("error"));
        // A callback already set by the task method is kept. In that case the error flag only
        // decides whether a success message is added.
        if (callback == null){
            callback = error ?
                    WorkflowUtils.getFailureCallback(context.getTask(),
                            null, null) :
                    WorkflowUtils.getSuccessCallback(context.getTask(),
                            null);
            ctx.setCallback(callback);
        }
        Document doc = ctx.getResponseDocument();
        if (doc == null){
            doc = createBaseResponseDocument(context);
            ctx.setResponseDocument(doc);
        }
        // The callback element is appended whether it was preset or created just above.
        doc.getRootElement().add(callback.toElement());
        
        try {
            if (!error){
                String successMessage = context.getTask()
                        .getVariable(VAR_SUCCESS_MESSAGE);
                // Blank or whitespace-only messages are skipped. A message that is kept is written
                // untrimmed.
                if (successMessage != null && !"".equals(
                    successMessage.trim())){
                    doc.getRootElement()
                        .addElement(ELEMENT_MESSAGES)
                        .addElement(ELEMENT_MESSAGE)
                        .setText(successMessage);
                }
            }
        }
        catch (CSException ex){
            // The checked exception is wrapped so this method needs no throws clause. The catch in
            // execute turns it into an error document.
            throw new RuntimeException(
                "Error while communicating with TeamSite: " +
                ex.getMessage(), ex);
        }
    }

    /**
     * This unspecified method automatically forwards to the default
     *  JSP view for the given task.
     * @param context  current WebTaskContext.
     * @param request  the current HttpServletRequest.
     * @param response the current HttpServletResponse.
     */
    public void unspecified(WebTaskContext context,
            HttpServletRequest request,
            HttpServletResponse response) {
        if (mLogger.isDebugEnabled())
            mLogger.debug("unspecified: no method parameter found in request.");
        // Provide the task form to the JSP under a well-known request attribute name.
        request.setAttribute(TaskForm.class.getName(), context.getForm());
        context.setForward(new ContextRedirectForwardAction(getViewPath()));
    }

    /**
     * Defaults to the compact form with only Job and Task ids, not the full workflow objects.
     */
    public final Document createBaseResponseDocument(WebTaskContext context){
       return createBaseResponseDocument(context, false);
    }
    
    public final Document createBaseResponseDocument(WebTaskContext context,
        boolean emitWorkflowObjects){
        Document doc = Dom4jUtils.newDocument("<WebTaskResponse/>");
        Element root = doc.getRootElement();
        if (emitWorkflowObjects){
            root.add(CSXmlUtils.toElement(context.getWorkflow()));
            root.add(CSXmlUtils.toElement(context.getTask()));
        }
        else {
            Element job = root.addElement("Job");
            // With workflow id 42 and task id 7 this yields <WebTaskResponse><Job Id="42"/><Task
            // Id="7"><AreaVpath>…</AreaVpath></Task></WebTaskResponse>.
            job.addAttribute("Id", Integer.toString(
                    context.getWorkflow().getId()));
            Element task = root.addElement("Task");
            task.addAttribute("Id", Integer.toString(
                    context.getTask().getId()));
            try {
                // The area path is written without the server prefix.
                task.addElement("AreaVpath").setText(context.getTask()
                        .getArea().getVPath().getPathNoServer().toString());
            }
            catch (CSException ex){
                throw new RuntimeException("Error while communicating with " +
                    "TeamSite: " + ex.getMessage(), ex);
            }
        }
        return doc;
    }

    /**
     * Fetch the view path template for this task.
     * @return a non-null, non-empty string specifing a context-relative path
     *  to the view which should be rendered in response
     *  to this task's unspecified() method.
     */
    public String getViewPath() {
        return mViewPath;
    }

    /**
     * Set the view path template for this task.
     * @param contextRelativePath a non-null, non-empty string representing the
     *  context-relative path to the desired JSP file.
     */
    public void setViewPath(String contextRelativePath) {
        this.mViewPath = contextRelativePath;
    }

    
}
