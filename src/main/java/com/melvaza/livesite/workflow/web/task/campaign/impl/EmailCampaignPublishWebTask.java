/*
 * Publishes an email campaign. The collateral's template page is rendered once through the page
 * generator. For each lead, that HTML and the collateral's subject are evaluated as Velocity
 * templates with the lead bound as "lead", and the result is sent as HTML mail. Leads are gathered
 * from the channel's selected lead lists. Inactive lists and leads are skipped, and each email
 * address receives at most one message per call. The mail, lead-list and Velocity services are
 * supplied through setters and must be set before publish runs.
 */
package com.melvaza.livesite.workflow.web.task.campaign.impl;

import com.galberio.livesite.business.BusinessPageGenerator;
import com.melvaza.livesite.campaign.AbstractCollateral;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.EmailCollateral;
import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.service.LeadListService;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.melvaza.livesite.mail.MailService;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.util.VPathHelper;
import com.melvaza.livesite.workflow.web.task.WebTaskContext;
import com.melvaza.livesite.workflow.web.task.campaign.CampaignPublishWebTask;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class EmailCampaignPublishWebTask implements CampaignPublishWebTask {

    public void publish(WebTaskContext context,
                        HttpServletRequest httpServletRequest,
                        HttpServletResponse httpServletResponse,
                        CampaignChannel campaignChannel,
                        EmailCollateral selectedCollateral) throws RuntimeException {

        logger.info("In EmailCampaignPublishWebTask.publish() :  email template  = " + selectedCollateral.getTemplatePath());


        LiveSiteContextUPS lsContext = LiveSiteContextUPS
				.getInstance(context.getCSClient());		
		
		// this is the template page used to render the email
		Page page = lsContext.getBusinessPage().getPage(selectedCollateral.getTemplatePath());		
		Site site = lsContext.getBusinessSite().getCurrentSite(selectedCollateral.getTemplatePath());
		
		BusinessPageGenerator bizGenerator = lsContext.getBusinessPageGenerator();	
		
		// the page generator expects an area VPath, extracted from the site VPath
		String areaPath = VPathHelper.getInstance().getAreaVPath(site.getVPath());
		
		// Requests generation for the single template path. It passes the ".html" suffix, the
		// directory argument "html/" plus the site name, the area path and the post-rendering
		// processor class name.
		List lsPageGenerations = bizGenerator.getPageGenerations(new String[] { selectedCollateral.getTemplatePath() }, 
														  		 PAGE_SUFFIX, 
														  		 "html/" + site.getName(), 
																 areaPath,
														  		 PAGE_POST_RENDERING_PROCESSOR);		

		List pages = bizGenerator.generatePageContent(lsPageGenerations, site, null);
        
        // Without at least one generated page there is nothing to personalise, so publishing fails
        // before any mail is sent.
        if (pages == null || pages.size() == 0) {
        	String error = "EmailCampaignPublisher.publish: we were not able to generate the page";
        	logger.error(error);
        	throw new RuntimeException(error);
        }
        
        // Only the first generated page is used as the email body.
        String renderedPage = (String) pages.get(0);
        
        // a single lead may be part of several lists; send to each address only once
        Set leadsProcessed = new HashSet();
        
        Iterator lists = campaignChannel.getSelectedLeadLists().iterator();
        while (lists.hasNext()) {
        	LeadList leadList = (LeadList) lists.next();

        	if (!leadList.getActive()) {

                logger.debug("EmailCampaignPublishTask.publish: lead list is inactive: " + leadList.getName());
        		continue;
        	}

        	List leads = leadListService.getLeads(leadList);
        	Iterator it = leads.iterator();
        	while (it.hasNext()) {
        		Lead lead = (Lead) it.next();
        		if (!lead.getActive()) {
        			logger.debug("EmailCampaignPublishTask.publish: lead inactive, skipping: " + lead.getEmail());
        			continue;
        		}
        		
        		// Duplicates are detected by exact email string, so the first active list
        		// containing an address decides when it is sent.
        		if (leadsProcessed.contains(lead.getEmail())) {
        			logger.debug("EmailCampaignPublishTask.publish: lead already processed, skipping:  " + lead.getEmail());
        			continue;
        		}
        		
    			Map data = new HashMap();
        		data.put("lead", lead);

    			// The map is the only Velocity data, so templates can reference only $lead.
    			VelocityContext velocityContext = new VelocityContext(data);

        		StringWriter writer = new StringWriter();
        		// 3rd parameter is the log tag.
        		getVelocityEngine().evaluate(velocityContext, writer, page.getName(), renderedPage);
            	String finalHtml = writer.toString();

            	// A fresh writer keeps the subject from being appended to the rendered HTML.
            	writer = new StringWriter();
        		getVelocityEngine().evaluate(velocityContext, writer, page.getName(), selectedCollateral.getSubject());
            	String finalSubject = writer.toString();
        	
            	try {
                    logger.info("Sending email to : " + lead.getEmail());
                    logger.info("Subject : " + finalSubject);
                    logger.info(" ******************* Email html follows *******************");
                    logger.info(finalHtml);
                    getMailService().sendHtmlMail(Arrays.asList(new String[] { lead.getEmail() }),
                        selectedCollateral.getSender(),
                        finalSubject, finalHtml);
            	} catch (Exception e) {
            		// don't stop the whole process, just log the error and go on to the next lead.
            		logger.error("EmailCampaignPublishTask.publish: error while sending email.", e);
            		logger.error("EmailCampaignPublishTask.publish: couldn't send email to: " + lead.getEmail());
            	}
            	
            	// The address is recorded even after a failed send, so it is not retried from a
            	// later list in the same run.
            	leadsProcessed.add(lead.getEmail());
        	}
        }
    }

    public MailService getMailService() {
        return mailService;
    }

    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    
    public LeadListService getLeadListService() {
        return leadListService;
    }

    public void setLeadListService(LeadListService leadListService) {
        this.leadListService = leadListService;
    }

    public VelocityEngine getVelocityEngine() {
        return velocityEngine;
    }

    public void setVelocityEngine(VelocityEngine velocityEngine) {
        this.velocityEngine = velocityEngine;
    }

    /**
     * Interface entry point. Casting to EmailCollateral means any other collateral type fails with
     * ClassCastException.
     */
    @Override
    public void publish(WebTaskContext context,
                        HttpServletRequest httpServletRequest,
                        HttpServletResponse httpServletResponse,
                        CampaignChannel campaignChannel,
                        AbstractCollateral collateral) throws RuntimeException {
        publish(context, httpServletRequest, httpServletResponse, campaignChannel, (EmailCollateral) collateral);
    }

    private static final String PAGE_SUFFIX = ".html";
    /**
     * Passed to the page generator by class name, not as an instance.
     */
    private static final String PAGE_POST_RENDERING_PROCESSOR = "com.melvaza.livesite.model.page.PostRenderingProcessor";
    /**
     * Injected collaborators; each stays null until its setter is called.
     */
    private MailService mailService;
    private VelocityEngine velocityEngine;
    private LeadListService leadListService;
    
    private static final Log logger = LogFactory
            .getLog(EmailCampaignPublishWebTask.class);
}
