/*
 * Sends one HTML email to each distinct active lead of a campaign channel. First, publish looks up
 * the context for the client and resolves the collateral's template path into a page and a site.
 * It then renders that page once to HTML content. For each active lead list and each active lead,
 * that content and the collateral's subject are evaluated as Velocity templates with the lead in
 * the context, and the result is mailed. A set of processed emails, shared across all lists, keeps
 * a lead that appears in several lists from being mailed twice. The mail, Velocity and lead list
 * services must be set through their setters before publish runs.
 */
package com.galberio.teamsite.workflow.task.campaign.impl;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.livesite.campaign.AbstractCollateral;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.EmailCollateral;
import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.service.LeadListService;
import com.melvaza.livesite.mail.MailService;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.page.Page;
import com.melvaza.livesite.util.VPathHelper;
import com.galberio.livesite.business.BusinessPage;
import com.galberio.livesite.business.BusinessPageGenerator;
import com.galberio.livesite.business.BusinessSite;
import com.galberio.livesite.iw.servlet.LiveSiteContextUPS;
import com.galberio.teamsite.workflow.task.campaign.CampaignPublishTask;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class EmailCampaignPublishTaskUPS implements CampaignPublishTask{
    /**
     * Suffix handed to page generation together with the template path.
     */
    private static final String PAGE_SUFFIX = ".html";
    /**
     * Class name passed as the post rendering processor when the page generations are built.
     */
    private static final String PAGE_POST_RENDERING_PROCESSOR = "com.melvaza.livesite.model.page.PostRenderingProcessor";
    /**
     * Sends the per-lead mails; it is injected through setMailService and read through
     * getMailService.
     */
    private MailService mailService;
    /**
     * Evaluates the rendered page and the subject for each lead; it is injected through
     * setVelocityEngine.
     */
    private VelocityEngine velocityEngine;
    /**
     * Supplies the leads of each selected list; publish reads this field directly, so it must be
     * set before publish.
     */
    private LeadListService leadListService;

    /**
     * When a lookup fails (no context, no business page, no page for the template path, or no
     * site), the call logs it and returns without sending anything; only a failed page rendering
     * throws.
     */
    public void publish(
            CSClient client,
            CampaignChannel campaignChannel,
            EmailCollateral selectedCollateral) throws RuntimeException{
        logger.info("In EmailCampaignPublishTaskUPS.publish() : ");

        LiveSiteContextUPS lsContext=LiveSiteContextUPS.getInstance(client);
        // A null collateral or a null template path skips all work, since the template path keys
        // the page lookup, the site lookup and the page generation below.
        if (  selectedCollateral != null && selectedCollateral.getTemplatePath() != null){
            if (lsContext != null){
                Page page = null;
                logger.info("LiveSiteContext is not null : proceeding");
                logger.info("trying lsContext.getBusinessPage()");
                BusinessPage bp=lsContext.getBusinessPage();
                if (bp != null){
                    logger.info("Business page is not null :  proceeding");
                    logger.info("trying lsContext.getBusinessPage().getPage(selectedCollateral.getTemplatePath()");
                    // Resolves the page for the collateral's template path; its name later labels
                    // each Velocity evaluation.
                    page=lsContext.getBusinessPage().getPage(selectedCollateral.getTemplatePath());
                    if (page != null){

                        logger.error("lsContext.getBusinessPage().getPage() is not null : proceeding");
                        logger.info("trying lsContext.getBusinessSite()");
                        Site site=null;
                        BusinessSite bsite=lsContext.getBusinessSite();
                        if (bsite != null){
                            // The site found for the template path supplies the area vpath, the
                            // output folder name and the site used for rendering.
                            site=bsite.getCurrentSite(selectedCollateral.getTemplatePath());
                            if (site == null){
                                logger.error("lsContext.getBusinessSite().getCurrentSite() is  null : exiting");

                                return;
                            }
                        }else{
                            logger.error(" lsContext.getBusinessSite() is null : exiting");
                            return;
                        }

                        BusinessPageGenerator bpg=lsContext.getBusinessPageGenerator();
        // Example: for a site named main, the generation target folder is html/main, and the area
        // vpath is derived from the site's own vpath.
        String areaVPath = VPathHelper.getInstance().getAreaVPath(site.getVPath());
        List pgList = bpg.getPageGenerations(new String[]{selectedCollateral.getTemplatePath()}, PAGE_SUFFIX, "html/" + site.getName(), areaVPath, PAGE_POST_RENDERING_PROCESSOR);

        // Only the first generated content is used; a null or empty list means the template could
        // not be rendered, and the whole publish aborts with a RuntimeException before any mail is
        // sent.
        List<String> pageContentList = bpg.generatePageContent(pgList, site, null);
                        if (pageContentList == null || pageContentList.size() == 0){
                            String error = "EmailCampaignPublisher.publish: we were not able to generate the page";
                            logger.error(error);
                            throw new RuntimeException(error);
                        }
                        String content = pageContentList.get(0);

                        // Holds the emails already handled in this call, across all lead lists; an
                        // email is added whether or not its send succeeded, so a failed send is
                        // not retried when the same lead appears in a later list.
                        Set<String> leadsProcessed = new HashSet<String>();
                        // get the selected lead lists
                        for (LeadList leadList : campaignChannel.getSelectedLeadLists() ){
                            // Inactive lists are skipped without fetching their leads.
                            if(!leadList.getActive()){
                                logger.debug("EmailCampaignPublishTask.publish: lead list is inactive: " +
                                        leadList.getName());
                                continue;
                            }else{
                                List<Lead> leads = leadListService.getLeads(leadList);

                                for (Iterator<Lead> iterator = leads.iterator(); iterator.hasNext();) {
                                    Lead lead =  iterator.next();

                                    if(!lead.getActive()){
                                        logger.debug("EmailCampaignPublishTask.publish: lead inactive, skipping: " +
                                                lead.getEmail());
                                        continue;
                                    }

                                    // Example: a lead in lists A and B gets one mail while A is
                                    // processed; when B is reached, its email is found here and
                                    // the lead is only logged.
                                    if(!leadsProcessed.contains(lead.getEmail())){
                                        Map<String, Object> dataMap = new HashMap<String, Object>();
                                        dataMap.put("lead", lead);
                                        // The lead is the only value put into the context, so the
                                        // page and subject templates can refer to it under that
                                        // key.
                                        VelocityContext velocityContext = new VelocityContext(dataMap);

                                        final StringWriter htmlWriter = new StringWriter();
                                        // The shared page content is evaluated again for each
                                        // lead, so lead-specific template markers in the generated
                                        // HTML are filled in here.
                                        getVelocityEngine().evaluate(velocityContext, htmlWriter,
                                                page.getName(),
                                                content);
                                        String html = htmlWriter.toString();

                                        // Generate subject line
                                        final StringWriter subjectWriter = new StringWriter();
                                        // The subject is also treated as a template and is
                                        // evaluated with the same per-lead context.
                                        getVelocityEngine().evaluate(velocityContext, subjectWriter,
                                                page.getName(),
                                                selectedCollateral.getSubject());
                                        String currentSubject = subjectWriter.toString();

                                        // Send errors are caught and logged per lead, so one
                                        // failing address does not stop the remaining leads.
                                        try{
                                            // We have only support to html email
                                            // generate an email
                                            getMailService().sendHtmlMail(Arrays.asList(new String[] {lead.getEmail()}),
                                                    selectedCollateral.getSender(),
                                                    currentSubject,
                                                    html);
                                        } catch (Exception e){
                                            logger.error("EmailCampaignPublishTask.publish: error while sending email.",e);
                                            logger.error("EmailCampaignPublishTask.publish: couldn't send email to: " +
                                                    lead.getEmail());

                                        }
                                        // make sure we don't send this email more than once for in case the same lead belongs
                                        // to more than one list
                                        leadsProcessed.add(lead.getEmail());


                                    }else{
                                        logger.debug("EmailCampaignPublishTask.publish: lead already processed, skipping:  " +
                                                lead.getEmail());
                                    }
                                }
                            }
                        }
                    }else{
                        logger.error("lsContext.getBusinessPage().getPage() is null : exiting");
                        return;
                    }// if page ! null
                }else{
                    logger.error("Business page is null : exiting");
                    return;
                }
            }else{
                logger.error("LiveSiteContext is null : exiting");
            }// if lsContext! null
        }else{
            logger.error("Selected collateral is null or selectedCollateral().getTemplatePath() is null :  exiting");

        } // Check if selectedCollateral ! null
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
     * Interface entry point; a collateral that is not an EmailCollateral fails here with a
     * ClassCastException before any work is done.
     */
    @Override
    public void publish(CSClient client, CampaignChannel campaignChannel, AbstractCollateral collateral) throws RuntimeException {
        publish(client, campaignChannel, (EmailCollateral) collateral);
    }

    private static final Log logger = LogFactory.getLog(EmailCampaignPublishTaskUPS.class);
}
