package com.hp.autonomy.proserv.pkg.ls.core.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * External workflow task for implementing a pause so that content will
 * publish on a specific schedule defined by variable
 *
 */

public class ScheduleDelayExternalTask implements CSURLExternalTask {

    static private final Log mLogger = LogFactory.getLog(ScheduleDelayExternalTask.class);

    // Graphical indicator of where to continue the workflow after the job is periodically delayed
    public static final String NTAD_VARIABLE = "next_task_after_delay";

    // Graphical indicator of where to continue the workflow after the schedule expires
    public static final String EXPIRED_TRANSITION_VARIABLE = "iw_schedule_expired_transition";

    // Graphical indicator of where to continue the workflow manually
    public static final String MANUAL_TRANSITION_VARIABLE = "iw_manual_mode_transition";

    // Variable which indicates whether to treat the transitions as scheduled or manual
    public static final String WF_MANUAL_OR_SCHEDULED_VARIABLE = "iw_wf_scheduled_or_manual";
    
    /**
     * Transitions immediately in manual mode, when the schedule has expired or when the
     * next scheduled start date has passed; otherwise sets a timer which transitions
     * at the next scheduled start date.
     * @param clientContext the client context
     * @param task external task
     * @param parentContext the parent context
     */
    public void execute(CSClient clientContext, final CSExternalTask task, Hashtable parentContext)
           throws CSException {

       // Every exception, including one from chooseTransition, is logged here and raised to the
       // workflow engine as a CSException.
       try {
           
           task.addComment("Started Scheduled Delay Task");

          mLogger.info("Started Scheduled Delay Task");
           
          // Check the variable which indicates whether to delay or not   
          final String manualOrScheduledValue = task.getVariable(WF_MANUAL_OR_SCHEDULED_VARIABLE);
           
          // if set to manual transition : pick the indicated transition immediately and exit
          if (manualOrScheduledValue != null && manualOrScheduledValue.equalsIgnoreCase("Manual")){
                  
              mLogger.info("Workflow is manual mode :  choosing manual-mode transition");
              task.addComment("Workflow is manual mode :  choosing manual-mode transition");
              
              String manualModeTransition = task.getVariable(MANUAL_TRANSITION_VARIABLE);
              
              // "After Delay Task" is the fallback transition name in every branch when the named
              // variable is unset.
              final String transitionName = (manualModeTransition != null 
                      ? manualModeTransition :  "After Delay Task");
              task.chooseTransition(transitionName, "Ended Scheduled Delay -- Workflow is Manual");
          }
          else {
              
              final ScheduleDelayHelper helper = new ScheduleDelayHelper( task);
              
              // If the schedule has expired, choose the appropriate transition
              if (helper.isScheduleExpired()){
                  
                  mLogger.info("Schedule is Expired :  transitioning ");
                  task.addComment("Schedule is Expired :  transitioning ");
                  task.setDescription("Schedule is Expired :  transitioning ");
                 
                  String expiredValue = task.getVariable(EXPIRED_TRANSITION_VARIABLE);
                  
                  final String transitionName = (expiredValue != null ? expiredValue :  "After Delay Task");
                  task.chooseTransition(transitionName, "Ended Scheduled Delay -- Schedule Expired");
              }
              else {
              
                  final Date startDate = helper.getNextScheduledStartDate();
                  task.addComment("Next scheduled publish :  " + startDate);
                  task.setDescription("Next scheduled publish :  " + startDate);
                 
                  mLogger.info("Next scheduled publish : " + startDate);
                  
                  // If the start date is after the current date set a timer to transition
                  if (startDate.after( new Date())){
                      // run() executes on the timer's own thread after execute has returned,
                      // outside the try/catch above. That is why run() catches its own exceptions.
                      // Each call creates a separate Timer, cancelled once its one task has run.
                      final Timer timer = new Timer();
              
                      // schedule(TimerTask, Date) fires once, at startDate. The task parameter is
                      // final so this anonymous class can use it.
                      timer.schedule(new TimerTask() {

                          @Override
                          public void run()   {
                              try {
                                 
                                  mLogger.info("At start of TimerTask : timer has timed out");
                                  // The variable is read when the timer fires, not when it is
                                  // scheduled. A change made during the wait is therefore used.
                                  String ntadValue = task.getVariable(NTAD_VARIABLE);
                                 
                                  mLogger.info("Transitioning to : " + ntadValue);
                                  task.chooseTransition(
                                          (ntadValue != null ? ntadValue :  "After Delay Task"), "Ended Scheduled Delay");
                                  
                              }

                              catch (Exception ex) {
                                  mLogger.error("Exception caught in DelayPublish external workflow task : ", ex);
                              }
                              finally {
                                  timer.cancel();
                              }
                          }
                      }, startDate);
                  }
                  // If scheduled date is less than the current date , nothing to do :  just exit
                  else {
                      // This branch is reached when startDate equals or precedes the current time.
                      // The transition is taken at once, as if the delay had already elapsed.
                      mLogger.info("Scheduled delay was less than zero :  exit immediately");
                      String ntadValue = task.getVariable(NTAD_VARIABLE);
                     
                      mLogger.info("Transitioning to : " + ntadValue);
                      task.chooseTransition(
                              (ntadValue != null ? ntadValue :  "After Delay Task"), "Ended Scheduled Delay");
                  }
              }
          }
       }
       catch (Exception ex) {
           mLogger.error("Exception while processing scheduled delay and the error is: ", ex);         
           throw new CSException("Scheduled delay failed: " + ex.getMessage(), ex);
       }
   }
    
}
