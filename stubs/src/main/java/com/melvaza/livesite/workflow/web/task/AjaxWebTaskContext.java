// Stand-in for the host's web-task API (not the real product): a web-task context that also holds
// the XML document answered to an AJAX request.
package com.melvaza.livesite.workflow.web.task;

import org.dom4j.Document;

public abstract class AjaxWebTaskContext extends WebTaskContext {
    private Document responseDocument;

    protected AjaxWebTaskContext(WebTaskContext context) {
        super(context.getCSClient(), context.getTask(), context.getForm(), context.getRequestParameters());
    }

    public Document getResponseDocument() { return responseDocument; }
    public void setResponseDocument(Document responseDocument) { this.responseDocument = responseDocument; }
}
