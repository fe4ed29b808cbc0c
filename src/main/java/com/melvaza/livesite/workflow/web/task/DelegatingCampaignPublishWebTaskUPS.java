/*
 * Replaces the parent's campaign id lookup: the workflow variable is taken as a plain campaign
 * name rather than JSON, and the id of an active campaign with that name is fetched through the
 * inherited CampaignService. Everything else in publish is unchanged. Any failure returns null,
 * which makes publish throw before any channel is published.
 */
package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DelegatingCampaignPublishWebTaskUPS extends DelegatingCampaignPublishWebTask {

	private static final Log LOGGER = LogFactory.getLog(DelegatingCampaignPublishWebTaskUPS.class);
	
    @Override
    protected String getCampaignId (WebTaskContext context){
        
            try {
                
                // Look for the campaign name in either of two workflow variables.
                
                LOGGER.info("In getCampaignId()");
                
                // custom_job_params is tried first, and custom_job_params_0 only when the first is
                // null. The raw value is used as the name, with no JSON parsing.
                String campaignName = context.getWorkflow().getVariable("custom_job_params");
                
                if (campaignName == null){
                    campaignName = context.getWorkflow().getVariable("custom_job_params_0");
                    if (campaignName == null){
                        LOGGER.error("Cannot locate campaign name from either custom_job_params or custom_job_params_0 : returning null");
                        return null;
                    }
                    else {
                    	LOGGER.info("Got campaign name = " + campaignName + " from varname custom_job_params_0");
                    }
                 }
                 else {
                	 LOGGER.info("Got campaign name = " + campaignName + " from varname custom_job_params");
                 }
                
                 // Search for the campaign with this name 
                 List<SearchArgument> genericSearchArguments = new ArrayList<SearchArgument>();
                 
                 // The search matches on the campaign name and on the active flag being true.
                 genericSearchArguments.add(SearchArguments.eq("name", campaignName));
                 genericSearchArguments.add(SearchArguments.eq("active", Boolean.TRUE));
                 
                 
                 // Uses the service injected into the parent, so it must be set before this runs.
                 List<Campaign> campaignMatchList = getCampaignService().findBySearchArguments(genericSearchArguments);
                 
                 if (campaignMatchList != null && campaignMatchList.size() > 0){
                     LOGGER.info("Found matching list of size = " + campaignMatchList.size() + "  for campaign name : " + campaignName);
                     // When several campaigns match, the first element in the order the service
                     // returns is used.
                     Campaign campaignMatch =  campaignMatchList.get(0);
                     return campaignMatch.getCampaignId();
                 }
                 else {
                     // An empty list and a null list differ only in the log message; both return
                     // null.
                     if (campaignMatchList != null){
                    	 LOGGER.error("Found matching list of size = " + campaignMatchList.size() + "  for campaign name : " + campaignName);                          
                     }
                     else {
                    	 LOGGER.error("Did not find matching list  for campaign name : " + campaignName);
                     }
                    
                     return null;
                 }
                 
                 
             } 
            catch (CSException e) {
                    
                // A CSException from either variable read is logged and gives null, the same
                // result as no match.
                LOGGER.error( "DelegatingCampaignPublishTash.getCampaignId: cannot retrieve custom job param variable from workflow: ",
                            e);
            }
            return null;
        }
}
