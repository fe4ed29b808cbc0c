/*
 * Runs as a workflow task that reads the campaign type from the task variables, downloads a JSON
 * description of campaigns over HTTP and hands it to createAndPublishCampaigns. That method finds
 * each described campaign by name and creates one when there is no match. It reloads matching
 * campaigns by id, publishes their selected channels through CampaignPublishTask beans looked up
 * in the Spring context, and then stamps and saves the last publish date. Errors for a single
 * campaign are logged and swallowed; only errors that escape the publishing loops send execute to
 * the failure transition.
 */
package com.galberio.teamsite.workflow.task;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.workflow.CSExternalTask;
import com.melvaza.cssdk.workflow.CSURLExternalTask;
import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.galberio.teamsite.dao.campaign.CampaignServiceUtility;
import com.galberio.teamsite.workflow.httpclient.CampaignJSONHttpClient;
import com.galberio.teamsite.workflow.json.CampaignElement;
import com.galberio.teamsite.workflow.json.CampaignFeed;
import com.galberio.teamsite.workflow.json.CampaignJSONHelper;
import com.galberio.teamsite.workflow.task.campaign.CampaignPublishTask;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * Workflow URL task that fetches a campaign feed as JSON (either a CampaignFeed or a single
 * CampaignElement), finds or creates the matching campaigns and publishes their selected
 * channels through delegate CampaignPublishTask beans.
 */
public class DelegatingCampaignPublishURLTask implements CSURLExternalTask {
    
    private static final Log LOGGER = LogFactory.getLog(DelegatingCampaignPublishURLTask.class);
    /**
     * Created lazily by getCampaignServiceUtility or injected through the setter.
     * createAndPublishCampaigns reads the field directly only after its first line has called the
     * getter, so by then it holds the built instance unless construction failed.
     */
    private CampaignServiceUtility campaignServiceUtility = null;

   
    /**
     * Returns either a CampaignFeed or, when the text cannot be parsed as a feed, a
     * CampaignElement, so callers must test the runtime type. A failed HTTP call, or a body that
     * parses as neither, is logged and rethrown.
     */
    public Object getCampaignFeed(String campaignType) throws Exception {
        LOGGER.info("In getCampaignInfo() : campaignType = " + campaignType);
        try {
            CampaignJSONHttpClient httpClient = new CampaignJSONHttpClient();
            CampaignJSONHelper jsonHelper = new CampaignJSONHelper();
            // The type is sent as the campaignType argument of the GET request, and the whole
            // response body is kept as one string for both parse attempts.
            httpClient.addArgument("campaignType", campaignType);
            String activityJSON = httpClient.get();
            try {
                CampaignFeed campaignFeed = jsonHelper.getCampaignFeed(activityJSON);
                LOGGER.info("CampaignFeed retrieved : " + campaignFeed);
                return campaignFeed;
            } catch (Exception ex) {
               LOGGER.error(ex.getMessage());
               CampaignElement campaignElement = jsonHelper.getCampaignElement(activityJSON);
               LOGGER.info("CampaignElement retrieved : " + campaignElement);
               return campaignElement;               
            }
        } catch (Exception exception) {
            LOGGER.error(exception);
            throw exception;
        }

    }
    
    /**
     * Dispatches on the runtime type of campaignObject: a feed is processed element by element, a
     * single element once, and null or other types are only logged. For each element, campaigns
     * are searched by name. If none is found, one is created and its selected channels are
     * published; otherwise every matching campaign is reloaded and republished. It throws only
     * what escapes the per-campaign try blocks, such as a failing search, createCampaign or
     * findById.
     */
    private void createAndPublishCampaigns(Object campaignObject, CSClient client) {
        LOGGER.info("In createAndPublishCampaigns");
        // Calling the getter here also initialises the field that later lines use directly.
        CampaignService campaignService = getCampaignServiceUtility().getCampaignService();
        if (campaignObject == null) {
            LOGGER.error("Got null campaign feed info : cannot search campaigns");
            return;
        } else if (campaignObject instanceof CampaignFeed) {
            for (CampaignElement campaignElement : ((CampaignFeed) campaignObject).getCampaigns()) {
                List<Campaign> campaignList = getCampaignServiceUtility().searchCampaignsByName(campaignElement.getCampaignName());
                // A null search result is handled like an empty one, so either leads to creating a
                // new campaign from the element.
                if ((null == campaignList) || (0 == campaignList.size())) {
                    LOGGER.error("List of matching campaigns is null or empty  for campaign name =  " +
                                 campaignElement.getCampaignName());
                    LOGGER.info("Calling campaignServiceUtility.createCampaign()");
                    Campaign campaignToStart = campaignServiceUtility.createCampaign(campaignElement);
                    LOGGER.info("Created campaign : Name = " + campaignToStart.getName() + " Description = " +
                                campaignToStart.getDescription());
                    try {
                        LOGGER.info("Publishing campaign :  Name = " + "Name = " + campaignToStart.getName() + " Description = " +
                                                      campaignToStart.getDescription());
                       
                        // A newly created campaign's channels are published as they are, without
                        // matching them against the reference channel list.
                        for (CampaignChannel campaignChannel : campaignToStart.getSelectedChannels()) {
                            CampaignPublishTask delegate =
                                getDelegateTask(campaignChannel.getPublishTaskBeanId());
                            delegate.publish(client,
                                campaignChannel, 
                                campaignChannel.getSelectedCollateral().getCollateralInstance());
                        }
                        
                        // Reached only when every channel published without an exception. A
                        // failure skips the date and the save for this campaign, but the loop
                        // still moves on to the next element.
                        campaignToStart.setLastPublishDate(new Date());
                        campaignServiceUtility.getCampaignService().save(campaignToStart);
                    } catch (Exception ex) {
                        LOGGER.error("Error trying to publish campaign name = " + campaignToStart.getName(),
                                     ex);
                    }
                } else {
                    Campaign campaign = null;
                    // Loaded once per feed element and reused for every matching campaign and
                    // selected channel.
                    List<CampaignChannel> channelList = getCampaignServiceUtility().getChannelService().getAll();
                    for (Iterator iterator = campaignList.iterator(); iterator.hasNext(); ) {
                        String campaignId = ((Campaign)iterator.next()).getCampaignId();
                        // Search results are used only for their ids; each campaign is loaded
                        // again through the campaign service before publishing.
                        campaign = campaignService.findById(campaignId);
                        LOGGER.info("Name = " + campaign.getName() + " Description = " +
                                    campaign.getDescription());
                        try {
                            LOGGER.info("Publishing campaign :  Name = " + "Name = " + campaign.getName() +
                                        " Description = " +
                                        campaign.getDescription());
                            for (CampaignChannel channel :
                                 campaign.getSelectedChannels()) {
                                LOGGER.info("Selected campaign channel : channel id  = " +
                                            channel.getCampaignChannelId() + " channel reference id = " +
                                            channel.getChannelReferenceId() + " name = " +
                                            channel.getName() +
                                            "  publish task bean id = " +
                                            channel.getPublishTaskBeanId() +
                                            "  selected collateral = " +
                                            channel.getSelectedCollateral());
                                // Publish through the reference channel that has the same channel id
                                for (int i = 0; i < channelList.size(); i++) {
                                    // Ids are compared with equals. A selected channel with no
                                    // matching reference channel is skipped without error, while
                                    // several reference entries sharing an id would each publish
                                    // once.
                                    if (channelList.get(i).getCampaignChannelId().equals(channel.getCampaignChannelId())) {
                                        LOGGER.info("Found reference channel match : id = " +
                                                    channelList.get(i).getCampaignChannelId());
                                        CampaignChannel realChannel = channelList.get(i);
                                        LOGGER.info("Selected campaign channel : channel id  = " +
                                                    realChannel.getCampaignChannelId() +
                                                    " channel reference id = " +
                                                    realChannel.getChannelReferenceId() + " name = " +
                                                    realChannel.getName() +
                                                    "  publish task bean id = " +
                                                    realChannel.getPublishTaskBeanId() +
                                                    "  selected collateral = " +
                                                    realChannel.getSelectedCollateral());
                                        // The reference channel, not the selected one, supplies
                                        // both the bean id and the collateral passed to publish.
                                        CampaignPublishTask delegate =
                                            getDelegateTask(realChannel.getPublishTaskBeanId());
                                        delegate.publish(client,
                                                         realChannel, 
                                                         realChannel.getSelectedCollateral().getCollateralInstance());

                                    }
                                }
                            }
                            // The date is set and saved even if no selected channel found a
                            // reference match. An exception from any publish call jumps to the
                            // catch, which leaves this campaign unsaved and its later channels
                            // unpublished.
                            campaign.setLastPublishDate(new Date());
                            campaignServiceUtility.getCampaignService().save(campaign);
                        } catch (Exception ex) {
                            LOGGER.error("Error trying to publish campaign name = " + campaign.getName(),
                                         ex);
                        }
                    }
                }

}
        } else if (campaignObject instanceof CampaignElement) {
           // A single element follows the same create-or-republish choice as a feed entry, but
           // republishing uses the campaign's own selected channels directly rather than reference
           // channels.
           CampaignElement campaignElement = (CampaignElement)campaignObject;
                      List<Campaign> campaignList  = getCampaignServiceUtility().searchCampaignsByName(campaignElement.getCampaignName());
                      if ((null == campaignList) || (0 == campaignList.size())) {
                          LOGGER.error("List of matching campaigns is null or empty  for campaign name =  " +
                                              campaignElement.getCampaignName());
                      LOGGER.info("Calling campaignServiceUtility.createCampaign()");
                      Campaign campaignToStart = campaignServiceUtility.createCampaign(campaignElement);
                      LOGGER.info("Created campaign : Name = " + campaignToStart.getName() + " Description = " +
                                  campaignToStart.getDescription());
                      try {
                          LOGGER.info("Publishing campaign :  Name = " + "Name = " + campaignToStart.getName() + " Description = " +
                                                        campaignToStart.getDescription());
                         
                          for (CampaignChannel campaignChannel : campaignToStart.getSelectedChannels()) {
                              CampaignPublishTask delegate =
                                  getDelegateTask(campaignChannel.getPublishTaskBeanId());
                              delegate.publish(client,
                                  campaignChannel,
                                  campaignChannel.getSelectedCollateral().getCollateralInstance());
                          }
                          
                          campaignToStart.setLastPublishDate(new Date());
                          campaignServiceUtility.getCampaignService().save(campaignToStart);
                      } catch (Exception ex) {
                          LOGGER.error("Error trying to publish campaign name = " + campaignToStart.getName(),
                                       ex);
                      }
                  } else {
                  getCampaignServiceUtility().getChannelService().getAll();
                        // Example: a matching campaign with selected channels A and B, where B has
                        // no selected collateral, publishes A, logs B as unpublishable and still
                        // saves the new last publish date.
                        for (Iterator iterator = campaignList.iterator(); iterator.hasNext(); ) {
                           String campaignId = ((Campaign)iterator.next()).getCampaignId();
                            Campaign campaign = campaignService.findById(campaignId);
                            LOGGER.info("Name = " + campaign.getName() + " Description = " +
                                        campaign.getDescription());
                            try {
                                LOGGER.info("Publishing campaign :  Name = " + "Name = " + campaign.getName() +
                                            " Description = " +
                                            campaign.getDescription());
                                for (CampaignChannel channel :
                                     campaign.getSelectedChannels()) {
                                    // The collateral instance is read behind a null test because
                                    // this logging runs before the field checks below.
                                    LOGGER.info("Selected campaign channel : channel id  = " +
                                                channel.getCampaignChannelId() + " channel reference id = " +
                                                channel.getChannelReferenceId() + " name = " +
                                                channel.getName() +
                                                "  publish task bean id = " +
                                                channel.getPublishTaskBeanId() +
                                                "  selected collateral = " +
                                                channel.getSelectedCollateral() +
                                                "collateral instance = " +
                                                (channel.getSelectedCollateral() != null
                                                    ? channel.getSelectedCollateral().getCollateralInstance() : null));
                                        // Each channel has its own try, so one channel's failure
                                        // is logged while the remaining channels and the date save
                                        // still run.
                                        try {
                                            // All of these fields are required before publishing.
                                            // A null in any of them skips this channel with an
                                            // error log instead of an exception.
                                            if (channel != null &&
                                                channel.getCampaignChannelId() != null &&
                                                channel.getChannelReferenceId() != null &&
                                                channel.getName() != null &&
                                                channel.getPublishTaskBeanId() != null &&
                                                channel.getSelectedCollateral() != null &&
                                                channel.getSelectedCollateral().getCollateralInstance() != null) {
                                                LOGGER.info("Channel has non-null fields and bean info is good :  try to publish :");
                                                CampaignPublishTask delegate =
                                                    getDelegateTask(channel.getPublishTaskBeanId());
                                                delegate.publish(client,
                                                                 channel,
                                                                 channel.getSelectedCollateral().getCollateralInstance());
                                            } else {
                                                LOGGER.error("At least one channel field is null:  cannot publish");
                                            }

                                        } catch (Exception ex) {
                                            LOGGER.error("Error trying to publish campaign name = " +
                                                         campaign.getName(), ex);
                                        }
                                    }
                                
                                campaign.setLastPublishDate(new Date());
                                campaignServiceUtility.getCampaignService().save(campaign);
                            } catch (Exception ex) {
                                LOGGER.error("Error trying to publish campaign name = " + campaign.getName(),
                                             ex);
                            }
                    
                    }
            }
        } else {
            // Neither a feed nor an element: the class name is logged and nothing is published.
            LOGGER.error("Got null campaign feed info unrecognized type  : " + campaignObject.getClass().getName()  + "  cannot search campaigns");
            return; 
        }
    }
        
    /**
     * Entry point called by the workflow engine. Any exception raised while reading variables or
     * fetching and processing the feed is caught, and the transition named by
     * iw_failure_transition is chosen; otherwise the transition named by iw_success_transition is
     * chosen.
     */
    public void execute(CSClient client, CSExternalTask extTask, Hashtable hashtable) throws CSException {
        extTask.getWorkflow();

        try {
            CSNameValuePair[] taskVars = extTask.getVariables(null);
            // Default used when no iw_campaign_type variable is present. If that name appears more
            // than once, the last value wins.
            String campaignType = "mutable";
            LOGGER.info("In execute");
            for (CSNameValuePair var : taskVars) {
                LOGGER.info("Task variable name = " + var.getName() + " value = " + var.getValue());
                if (var.getName().equals("iw_campaign_type")) {
                    LOGGER.info("Got campaign type = " + var.getValue());
                    campaignType = var.getValue();
                }
            }
            LOGGER.info("Getting Campaign Feed for campaign type  = " + campaignType);
            // A null result would make the next line throw, and the catch turns that into the
            // failure transition.
            Object campaignFeedObject = getCampaignFeed(campaignType);
            LOGGER.info("Got Campaign Feed  : type  " + campaignFeedObject.getClass().getName());
            createAndPublishCampaigns(campaignFeedObject, client);
            // Reached even when individual campaigns failed to publish, because those errors are
            // caught and logged inside createAndPublishCampaigns.
            extTask.chooseTransition(extTask.getVariable("iw_success_transition"), "Publish Campaign");
        } catch (Exception ex) {
            LOGGER.error("Failure in Publish Campaign");
            LOGGER.error(ex);
            extTask.chooseTransition(extTask.getVariable("iw_failure_transition"), 
                                     "Failure in Publish Campaign");
        }
    }

    /**
     * Resolves the publish strategy for a channel by bean id from the context held by
     * ApplicationContextUtils. Example: bean id email is requested as ups.email, and that bean
     * must be a CampaignPublishTask. Spring's getBean throws a BeansException when no such bean
     * exists or its type does not match; a missing context returns null instead.
     */
    protected CampaignPublishTask getDelegateTask(String beanId) throws BeansException {

        LOGGER.info("In getDelegateTask :  bean ID = " + beanId);
        // Delegate beans are looked up under the "ups." prefix
        String beanIdUps = "ups." + beanId;
        LOGGER.info("In getDelegateTask :  ups bean ID = " + beanIdUps);
        ApplicationContext applicationContext = ApplicationContextUtils.getApplicationContext();
        if (applicationContext != null) {
            return applicationContext.getBean(beanIdUps, CampaignPublishTask.class);
        } else {
            LOGGER.error("getDelegateTask: could not retrieve application context; unable to get delegate task.");
            return null;
        }
    }

    /**
     * Builds the utility on first use when none was injected. If the constructor throws, the error
     * is logged, null is returned, and the next call tries again.
     */
    public CampaignServiceUtility getCampaignServiceUtility() {
        if (campaignServiceUtility == null) {
            try {
                   LOGGER.info("CampaignServiceUtility is null :  try constructor ");
                   campaignServiceUtility = new CampaignServiceUtility();
               } catch (Exception ex) {
                   LOGGER.error(ex);
               }        }
        return campaignServiceUtility;
    }

    /**
     * Lets a caller supply the utility beforehand, so that the lazy construction is skipped.
     */
    public void setCampaignServiceUtility(CampaignServiceUtility campaignServiceUtility) {
        this.campaignServiceUtility = campaignServiceUtility;
    }

}
