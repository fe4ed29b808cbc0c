/*
 * Acts as a pass-through workflow step that does no scheduling or publishing itself. Apart from
 * logging, its only work is choosing a transition by the names held in the task variables.
 */
package com.galberio.teamsite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Workflow URL task that logs its task variables and then takes the success transition.
 */
public class SchedulePublishCampaignTask implements CSURLExternalTask {
 
    
    private static final Log LOGGER = LogFactory.getLog(SchedulePublishCampaignTask.class);
        
    
     /**
      * The failure transition is taken only if reading the variables or choosing the success
      * transition throws. The variable values never affect which path is chosen.
      */
     public void execute(CSClient client, CSExternalTask extTask, Hashtable hashtable) throws CSException {
         extTask.getWorkflow();

         try {
             // Every returned variable is logged by name and value for tracing only.
             CSNameValuePair[] taskVars = extTask.getVariables(null);

             LOGGER.info("In execute");
             for (CSNameValuePair var : taskVars) {
                 LOGGER.info("Task variable name = " + var.getName() + " value = " + var.getValue());
             }
             extTask.chooseTransition(extTask.getVariable("iw_success_transition"), "Scheduled Publish Campaign");
         } catch (Exception ex) {
             LOGGER.error("Failure when scheduling Publish Campaign");
             LOGGER.error(ex);
             extTask.chooseTransition(extTask.getVariable("iw_failure_transition"), 
                                      "Failure when scheduling Publish Campaign");
         }
     }


}
