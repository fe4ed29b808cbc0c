// Stand-in for the host's content-server helpers (not the real product): a workflow job or task as XML.
package com.melvaza.livesite.common.cssdk;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.cssdk.workflow.CSTask;
import com.melvaza.cssdk.workflow.CSWorkflow;

public class CSXmlUtils {
    public static Element toElement(Object o) {
        if (o instanceof CSWorkflow) {
            return DocumentHelper.createElement("Workflow").addAttribute("Id", Integer.toString(((CSWorkflow) o).getId()));
        }
        return DocumentHelper.createElement("Task").addAttribute("Id", Integer.toString(((CSTask) o).getId()));
    }
}
