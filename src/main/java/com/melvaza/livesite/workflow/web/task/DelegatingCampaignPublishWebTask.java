/*
 * Publishes one campaign to each of its selected channels by passing each channel to a
 * CampaignPublishWebTask bean, looked up by the channel's bean id in the Spring application
 * context. publish first logs diagnostic details of the task context and the servlet request. It
 * then reads the campaign id through getCampaignId, loads the campaign from the injected
 * CampaignService and calls the delegate for each channel. Last, it stamps and saves the publish
 * date and clears the callback. getCampaignId is protected so subclasses can change how the id is
 * found; campaignService must be set before publish runs.
 */
package com.melvaza.livesite.workflow.web.task;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.melvaza.livesite.workflow.web.task.campaign.CampaignPublishWebTask;
import com.melvaza.ui.base.context.ContextSet;
import com.melvaza.ui.base.impl.context.ContextSetImpl;

import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;

/**
 * A WebTask that provides a simple implementation for publishing a campaign instance to multiple channels.
 */
public class DelegatingCampaignPublishWebTask extends AbstractAjaxWebTask {

	/**
	 * Key searched for inside the JSON object stored in the first custom job parameter variable.
	 */
	protected static final String CAMPAIGN_ID_KEY = "campaignId";
	
	// Prefix of the workflow variables holding the custom job parameters
	private static final String CUSTOM_JOB_PARAMS = "custom_job_params_";
	
	/**
	 * Set through setCampaignService; publish and subclass lookups both read it, so a null here
	 * fails at the first campaign lookup.
	 */
	private CampaignService campaignService;

	public void publish(WebTaskContext context, HttpServletRequest request,
			HttpServletResponse response) {
		
        // Any exception while reading the context is only logged by the catch below, and
        // publishing still goes ahead.
        try {
            
            logger.info("In DelegatingCampaignPublishWebTask.publish() :  parameters to method");
            
            logger.info("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& WebTaskContext context :  &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");

            if (context != null ){

                if (context.getCallback() != null && context.getCallback().getName() != null && context.getCallback().getClass() != null ){
                    logger.info("Callback name  = " + context.getCallback().getName() + " class = " +context.getCallback().getClass().getName() );
                }
                else {
                    logger.info("Context.getCallback() is null");
                }

                if (context.getForm() != null &&  context.getForm().getClass() != null && context.getForm().getTaskName() != null ){
                    logger.info("Form class = " + context.getForm().getClass().getName() +
                        " task ID  = " + context.getForm().getTaskId() + " task name = " + context.getForm().getTaskName());
                }
                else {
                    logger.info("context.getForm() is null");
                }

                // A null parameter map or task throws inside this try and is logged rather than
                // stopping publish.
                Map<String,Object> reqMap = context.getRequestParameters();
                logger.info("Context request parameters : ");
                for (String key : reqMap.keySet()){
                    logger.info("Key : " + key + " , value : " + reqMap.get(key));
                }
                
                logger.info("Task id = " + context.getTask().getId() + " Name = " + context.getTask().getName());
                   
            }
            else {
                logger.info("WebTaskContext context is null : ");
            }
        }
        catch (Exception ex){
            logger.error("Error printing out context : ", ex);
        }

            // Unlike the block above, this request logging sits outside any try, so an exception
            // here ends publish before the campaign is read.
            logger.info("&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& Servlet Request  :  &&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
            logger.info("Request URL : " + request.getRequestURL());
            logger.info("Query String : " + request.getQueryString());

            logger.info("Cookies : ");
            Cookie[] cookies = request.getCookies();
            if (cookies != null){
                // Only cookie names are logged; each cookie is read once from the array, and a
                // request without cookies yields null and skips the loop.
                for (Cookie cookie : cookies){
                    // Cookie values may hold session tokens, so only the names are logged
                    logger.info("Name = " + cookie.getName());
                }
            }
          
            logger.info("Headers : ");
            // The raw Enumeration is reused for headers, parameters and attributes; each element
            // is turned into a name with toString.
            Enumeration names = request.getHeaderNames();
            while (names.hasMoreElements()){
                String name = names.nextElement().toString();
                // Header values may hold credentials, so only the names are logged
                logger.info("Name = " + name);
            }

            logger.info("Parameters : ");
            names = request.getParameterNames();
            while (names.hasMoreElements()){
                String name = names.nextElement().toString();
                logger.info("Name = " + name + " Value = " + request.getParameter(name));
            }
          
            logger.info("Attributes : ");
            names = request.getAttributeNames();
            while (names.hasMoreElements()){
                String name = names.nextElement().toString();
                logger.info("Name = " + name + " Value = " + request.getAttribute(name));
            }
            
            try {
                // If the attribute is absent, the null value fails the instanceof test, so nothing
                // further is logged and no exception occurs.
                ContextSet ctxSet = (ContextSet)request.getAttribute("com.melvaza.ui.base.contextset");
                logger.info("Got context set :");
                if ( ctxSet instanceof ContextSetImpl){
                    logger.info("Context set is ContextSetImpl : casting ");
                    ContextSetImpl ctxSetImpl = (ContextSetImpl)ctxSet;
                    if ( ctxSetImpl != null ){
                        logger.info("ctxSetImpl is not null : getting contexts ");
                        Object [] allCtxs = ctxSetImpl.getAllContexts();
                        if (allCtxs != null){
                            for (Object ctx : allCtxs){
                                logger.info("Got context :  class = " + ctx.getClass());
                            }
                        }
                        else {
                            logger.info("Null list of contexts from context set implementation : ");
                        }
                    }
                    else {
                        logger.info("ctxSetImpl is null : ");
                    }
                }
            }
            catch (Exception ex){
                logger.error("Could not instantiate context set : ", ex);
            }
        
		// Null comes back for a missing key, unparsable JSON or a failed variable read; each case
		// stops publish here before any channel is touched.
		String campaignId = getCampaignId(context);

		if (campaignId == null) {
			throw new RuntimeException(
					"DelegatingCampaignPublishTash.handleExecution: There was an error retrieving the campaignId from the workflow. "
							+ "Please review the logs for details.");
		}
		// Each channel names the Spring bean that publishes it; the delegate receives the same
		// context, request and response, plus the channel and its selected collateral instance.
		Campaign campaign = campaignService.findById(campaignId);
		
		// Iterate over the selected channels.
		for (CampaignChannel campaignChannel : campaign.getSelectedChannels()) {
			// Channels are handled in the order getSelectedChannels returns them; if a delegate
			// throws, later channels are skipped and the publish date is not saved.
			getDelegateTask(campaignChannel.getPublishTaskBeanId()).publish(
					context, request, response, campaignChannel,
					campaignChannel.getSelectedCollateral().getCollateralInstance());
		}
		
		// The date is stamped only after every channel's delegate has returned, then persisted
		// through the service.
		campaign.setLastPublishDate(new Date());
		campaignService.save(campaign);

		// Disable the CS task - no new tasks.
		context.setCallback(null);
	}
	
	/**
	 * Retrieves the delegate task based on the bean name.
	 * 
	 * @param publishTaskBeanId The bean name.
	 * @return {@link CampaignPublishWebTask}
	 */
	protected CampaignPublishWebTask getDelegateTask(String publishTaskBeanId) throws BeansException {
		ApplicationContext applicationContext = ApplicationContextUtils.getApplicationContext();
		
		if (applicationContext != null) {
			// Asking for the bean with a required type throws BeansException when the bean is
			// missing or is not a CampaignPublishWebTask; that exception propagates to the caller,
			// as the signature declares.
			return applicationContext.getBean(publishTaskBeanId, CampaignPublishWebTask.class);
		} else {
			if (mLogger.isErrorEnabled()) {
				mLogger.error("getDelegateTask: could not retrieve application context; unable to get delegate task.");
			}
		}
		
		// Reached only when no application context is available.
		return null;
	}
	
	/**
	 * Helper method to get the campaign ID from the workflow attributes.
	 * 
	 * @param context {@link WebTaskContext}
	 * @return The campaign ID.
	 */
	protected String getCampaignId(WebTaskContext context) {
		try {
			// Only custom_job_params_0 is read. A missing variable becomes "", which JSONObject
			// rejects with a JSONException, so null is returned. For example, {"campaignId":"42"}
			// yields "42".
			JSONObject customJobVariableJSON = new JSONObject(Objects.toString(context
					.getWorkflow().getVariable(CUSTOM_JOB_PARAMS + 0), ""));
			String key;
			// The value of the key "campaignId" is returned, whatever keys come before it; without
			// that key, or for an empty object, null is returned.
			for (Iterator keys = customJobVariableJSON.keys(); keys.hasNext();) {
				key = (String) keys.next();

				if (!key.equals(CAMPAIGN_ID_KEY))
					continue;

				return customJobVariableJSON.getString(key);
			}
		} catch (JSONException e) {
			// JSON errors and workflow read errors are both logged and fall through to the final
			// return of null.
			logger.error(
					"DelegatingCampaignPublishTash.getCampaignId: cannot retrieve campaignId from JSON. "
							+ "Is the parameter name, " + CAMPAIGN_ID_KEY
							+ ", correct? ", e);
		} catch (CSException e) {
			logger.error(
					"DelegatingCampaignPublishTash.getCampaignId: cannot retrieve custom job param variable from workflow: ",
					e);
		}

		return null;
	}

	/**
	 * @return the campaignService
	 */
	public CampaignService getCampaignService() {
		return campaignService;
	}

	/**
	 * @param campaignService the campaignService to set
	 */
	public void setCampaignService(CampaignService campaignService) {
		this.campaignService = campaignService;
	}

	/**
	 * publish and getCampaignId log through this logger, while getDelegateTask uses the inherited
	 * mLogger.
	 */
	private static final Log logger = LogFactory.getLog(DelegatingCampaignPublishWebTask.class);
}
