/*
 * Refreshes stored RSS content as a workflow step. It reads the feed URL and target file path from
 * the task variables, lets RSSFeedReader process the feed, and chooses the success or failure
 * transition named in the task variables.
 */
package com.galberio.teamsite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.galberio.teamsite.workflow.rss.RSSFeedReader;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DownloadFromRSSTask implements CSURLExternalTask {
    
    private static final Log LOGGER = LogFactory.getLog(DownloadFromRSSTask.class);
        
    /**
     * Any exception, including one from building or processing the RSSFeedReader, is logged and
     * routed to the transition named by iw_failure_transition; the catch does not rethrow.
     */
    public void execute(CSClient client, CSExternalTask extTask, Hashtable hashtable) throws CSException {
        extTask.getWorkflow();

        try {
            // Both values go to RSSFeedReader unchecked, so a missing variable reaches the reader
            // as whatever getVariable returns.
            String rssURL = extTask.getVariable("RSS_feed_URL");
            String rssPath = extTask.getVariable("RSS_File_Path");
            LOGGER.info("In execute");
            LOGGER.info("Task variable name = " + "RSSFeedURL" + " value = " + rssURL );
            LOGGER.info("Task variable name = " + "RSSFilePath" + " value = " + rssPath);      
            LOGGER.info("Task variable name = " + "iw_success_transition" + " value = " + extTask.getVariable("iw_success_transition")); 
            LOGGER.info("Task variable name = " + "iw_failure_transition" + " value = " + extTask.getVariable("iw_failure_transition"));       

            LOGGER.info("Getting RSS feed reader");
            RSSFeedReader feedReader = new RSSFeedReader(rssURL, rssPath);
            LOGGER.info("Processing RSS feed");            
            feedReader.processFeed();
            extTask.chooseTransition(extTask.getVariable("iw_success_transition"), "RSS feed updated");
        } catch (Exception ex) {
            LOGGER.error("Failure in updating RSS feed");
            LOGGER.error(ex);
            extTask.chooseTransition(extTask.getVariable("iw_failure_transition"), 
                                     "Failure when updating RSS feed");
        }

    }



}
