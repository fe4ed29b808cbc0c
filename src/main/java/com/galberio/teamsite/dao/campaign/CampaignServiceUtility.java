/*
 * Uses the four campaign services taken from the Spring application context to turn
 * CampaignElement and CampaignLeadElement data into campaigns, lead lists and leads.
 * createCampaign makes an active, non-transient campaign, builds its lead list through
 * createLeadList, and attaches that list to each channel whose name contains "MAIL".
 * createLeadList reuses leads found by email through searchLeads and creates a new lead only when
 * nothing is found. The search methods log and return null for no match, a null service or any
 * error. The create methods call their services directly, so a missing service makes them throw.
 */
package com.galberio.teamsite.dao.campaign;

import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.campaign.CampaignChannel;
import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;
import com.melvaza.livesite.campaign.service.CampaignService;
import com.melvaza.livesite.campaign.service.ChannelService;
import com.melvaza.livesite.campaign.service.LeadListService;
import com.melvaza.livesite.campaign.service.LeadService;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;
import com.melvaza.livesite.spring.ApplicationContextUtils;
import com.galberio.teamsite.workflow.json.CampaignElement;
import com.galberio.teamsite.workflow.json.CampaignLeadElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CampaignServiceUtility {

	
	
	/**
	 * All four lookups run in one try block, so if getBean throws or a cast fails, the services
	 * after it stay null; the error is only logged and construction still succeeds.
	 */
	public CampaignServiceUtility() {
		try {
			logger.info("In CampaignServiceUtility() trying to get campaign service");
			Object campaignCSObj = ApplicationContextUtils.getBean("campaign.CampaignService");
			
			if(campaignCSObj != null) {
				logger.info("Got object class = " + campaignCSObj.getClass().getName() + " back from app context, trying to cast : ");
				campaignService = (CampaignService) campaignCSObj ;
			}
			
			logger.info("In CampaignServiceUtility() trying to get channel service");
			Object channelCSObj = ApplicationContextUtils.getBean("campaign.ChannelService");
			
			if(channelCSObj != null) {
				logger.info("Got object class = " + channelCSObj.getClass().getName() + " back from app context, trying to cast : ");
				channelService = (ChannelService) channelCSObj ;
			}
			
			logger.info("In CampaignServiceUtility() trying to get lead  service");
			Object leadCSObj = ApplicationContextUtils.getBean("campaign.LeadService");
			
			if(leadCSObj != null) {
				logger.info("Got object class = " + leadCSObj.getClass().getName() + " back from app context, trying to cast : ");
				leadService = (LeadService) leadCSObj ;
			}
			
			logger.info("In CampaignServiceUtility() trying to get lead list service");
			Object leadListCSObj = ApplicationContextUtils.getBean("campaign.LeadListService");
			
			if(leadListCSObj != null) {
				logger.info("Got object class = " + leadListCSObj.getClass().getName() + " back from app context, trying to cast : ");
				leadListService = (LeadListService) leadListCSObj ;
			}
			
		}catch(Exception ex) {
			logger.error(ex );
		}
	}
	
	public static void main(String[] args) {
	}
	
	/**
	 * Has no setter, so only the constructor can set the campaign service.
	 */
	public CampaignService getCampaignService() {
		return campaignService;
	}
	public ChannelService getChannelService() {
		return channelService;
	}
	public void setChannelService(ChannelService channelService) {
		this.channelService = channelService;
	}
	public LeadListService getLeadListService() {
		return leadListService;
	}
	public void setLeadListService(LeadListService leadListService) {
		this.leadListService = leadListService;
	}
	public LeadService getLeadService() {
		return leadService;
	}
	public void setLeadService(LeadService leadService) {
		this.leadService = leadService;
	}
	
	/**
	 * Finds active campaigns whose name equals campaignName exactly. Returns null rather than an
	 * empty list when nothing matches, when the service is null, or on any error.
	 */
	public List<Campaign> searchCampaignsByName(String campaignName){
		
		
		try {
			logger.info("In searchByName : campaign name = " + campaignName);
			if(campaignService != null) {
				List<SearchArgument> genericSearchArguments = new ArrayList<SearchArgument>();
				genericSearchArguments.add(SearchArguments.eq("name", campaignName));
				genericSearchArguments.add(SearchArguments.eq("active", true));
				
			  List<Campaign> campaignMatchList = getCampaignService().findBySearchArguments(genericSearchArguments);

			
			// A null result and an empty list both give null to the caller; only the log message
			// differs.
			if(campaignMatchList != null  && campaignMatchList.size() > 0) {
				logger.info("Found matching list of size = " + campaignMatchList.size() + "  for campaign name : " + campaignName);
				
				logger.info("Instantiating channels");
				try{
					for(int i = 0; i < campaignMatchList.size(); i++){
						// Reads each campaign's channels and their names, marks the campaign
						// non-transient, and sets the same channel list back on it.
						List<CampaignChannel> channels = campaignMatchList.get(i).getSelectedChannels();
						logger.info("Got channels for campaign name = " +  campaignMatchList.get(i).getName());
							for(int j = 0; j < channels.size(); j++){
								logger.info("Channel name = " + channels.get(j).getName());
							}
							
							logger.info("Transient flag for campaign is : " + campaignMatchList.get(i).getTransient() + ":  setting false");
							campaignMatchList.get(i).setTransient(false);
							logger.info("Setting channels : ");
							campaignMatchList.get(i).setSelectedChannels(channels);
						}
					}
					catch (Throwable t) { 
											// An error here is only logged, and the partly
											// processed list is still returned below.
											logger.error("Error trying to get channel info from campaigns : ", t); 
									}
				
				
				return campaignMatchList;
			}else if(campaignMatchList != null) {
				logger.error("Found matching list of size = " + campaignMatchList.size() + "  for campaign name : " + campaignName);
				return null;
			}
			
			else {
				logger.error("Did not find matching list  for campaign name : " + campaignName);
				return null;
			}
						
			}else {logger.error("Campaign Service is null");}
		
		
		}catch(Throwable t) {
			logger.error("Error from searchCampaignsByName() : " , t);
		}
		return null;
	}
	
	/**
	 * Matches leads by email only; first and last name appear only in the log messages. A null
	 * leadElement throws at the first log line, is caught, and gives null.
	 */
	public List<Lead>  searchLeads(CampaignLeadElement leadElement) {
		
		
		try {
			logger.info("In searchLeads : lead name = " + leadElement.getFirstName()+ " " +  leadElement.getLastName() + " : email = " + leadElement.getEmail());
			if(leadService != null) {
				List<SearchArgument> genericSearchArguments = new ArrayList<SearchArgument>();
				genericSearchArguments.add(SearchArguments.eq("email", leadElement.getEmail()));
				
			  List<Lead> leadMatchList = getLeadService().findBySearchArguments(genericSearchArguments);

			
			// An empty list becomes null, so callers check only for null.
			if(leadMatchList != null  && leadMatchList.size() > 0) {
				logger.info("Found matching list of size = " + leadMatchList.size() + "  for lead name = " + leadElement.getFirstName()+ " " +  leadElement.getLastName() + " : email = " + leadElement.getEmail());
				return leadMatchList;
			}else if(leadMatchList != null) {
				logger.error("Found matching list of size = " + leadMatchList.size() + "  for lead name = " + leadElement.getFirstName()+ " " +  leadElement.getLastName() + " : email = " + leadElement.getEmail());
				return null;
			}
			
			else {
				logger.error("Did not find matching list  for lead name = " + leadElement.getFirstName()+ " " +  leadElement.getLastName() + " : email = " + leadElement.getEmail());
				return null;
			}
						
			}else {logger.error("Lead Service is null");}
		
		
		}catch(Throwable t) {
			logger.error("Error from searchLeads : " , t);
		}
		return null;
	}
	
	public Campaign createCampaign(CampaignElement campaignElement) {
		logger.info("In createCampaign");
		// A null campaign service or campaignElement throws here, outside any try, and the
		// exception reaches the caller.
		Campaign campaign = campaignService.create();
 		
		logger.info("Setting name = " + campaignElement.getCampaignName());
		campaign.setName(campaignElement.getCampaignName());
 		
		logger.info("Setting description = " + campaignElement.getCampaignDescription());
 		campaign.setDescription(campaignElement.getCampaignDescription());
 		
		logger.info("Setting transient to false");
 		campaign.setTransient(false);
		logger.info("Setting active to true");
 		campaign.setActive(true);
 		
 		//Campaign channels
 		
 		//1.  Create a list of leads.
 		LeadList leadList = createLeadList(campaignElement);
 		
 		try {
 			logger.info("Getting campaign channels");
 			//2.  Retrieve the channels for the campaign
 			List<CampaignChannel> channels = channelService.getAll();
 		
 		
 		 // When the channel list is null or empty, setSelectedChannels is never called and the
 		 // campaign keeps its default channels.
 		 if(channels == null) {
 			logger.error("Campaign channel list is null :");
		 }else if(channels.size() ==  0) {
			 logger.error("Campaign channel list is empty :");
		 }else {
			ArrayList<CampaignChannel> channelList = new ArrayList<CampaignChannel>();
 			 // Example: for channels "Email" and "Twitter", only "Email" (upper-cased "EMAIL"
 			 // contains "MAIL") gets the lead list and is added to channelList.
 			 for(int i = 0; i < channels.size(); i++) {
	 			CampaignChannel channel = channels.get(i);
	 			logger.info("Channel :  name =  " + channel.getName() + " ID = " + channel.getCampaignChannelId() + " publish bean = " + channel.getPublishTaskBeanId());
	 	
	 			if(channel.getName().toUpperCase().contains("MAIL")) {
	 				ArrayList<LeadList> selectedLeadList = new ArrayList<LeadList>();
	 				selectedLeadList.add(leadList);
	 				// Each matching channel gets its own one-element list, and all of these lists
	 				// hold the same LeadList.
	 				channel.setSelectedLeadLists(selectedLeadList);	 			
		 			channelList.add(channel);
	 			}
	 			// Runs on every pass with the same channelList, so at the end the campaign holds
	 			// all matching channels; if none match, it holds an empty list.
	 			campaign.setSelectedChannels(channelList);
 			 }
 		}
 		}catch(Exception ex) {
			// A failure, such as a channel with a null name, is logged and the campaign is still
			// returned with the channels matched so far.
			logger.error(ex);
 		}
 		
		return campaign;
	}
	
	
	public LeadList createLeadList(CampaignElement campaignElement) {
		logger.info("In createLeadList()");
		// A null lead-list service throws here, and the exception reaches the caller.
		LeadList leadList = leadListService.create();
		// Example: campaign name "Spring" gives lead list name "Spring_LeadList".
		leadList.setName(campaignElement.getCampaignName() + "_LeadList");
		logger.info("Setting name = " + campaignElement.getCampaignName() + "_LeadList" + " and adding " + campaignElement.getCampaignLeadsCount() + " leads");

		//1.  Add as many leads to list as needed
		for(CampaignLeadElement leadElement:campaignElement.getCampaignLeads()) {
			
			// searchLeads returns null on an error as well as on no match, so a failed search also
			// leads to a new lead being created.
			List<Lead> searchResults = searchLeads(leadElement);
			
			if(searchResults != null && searchResults.size() > 0) {
				logger.info("Search found " + searchResults.size() + " results, adding to lead list");
				
				// Every lead found for the email is added, so an email shared by three leads adds
				// all three.
				leadListService.addLeads(searchResults, leadList);

			}else {
				logger.info("Search found no results, building new leads for lead list");
				//2.  Create this instance of lead
				Lead lead = leadService.create();
				lead.setActive(true);
				lead.setAvatarPath(leadElement.getAvatarPath());
				try {
					// If building the date throws, the creation date falls back to the current
					// time.
					lead.setCreationDate(new Date(leadElement.getCreationDate()));
				}catch(Exception ex) {
					logger.error("Error in setting creation date, defaulting to current date");
					lead.setCreationDate(new Date());
				}
				lead.setCustomField1(leadElement.getCustomField1());
				lead.setCustomField2(leadElement.getCustomField2());
				
				try {
					lead.setDateOfBirth(new Date(leadElement.getDateOfBirth()));
				}catch(Exception ex) {
					logger.error("Error in setting date of birth, defaulting to current date");
					// The date of birth also falls back to the current time when its value cannot
					// be turned into a Date.
					lead.setDateOfBirth(new Date());
				}
				lead.setEmail(leadElement.getEmail());
	
				lead.setFirstName(leadElement.getFirstName());
				lead.setLastName(leadElement.getLastName());
				
				lead.setTransient(false);
				lead.setTwitterHandle(leadElement.getTwitterHandle());
				
				logger.info("Created lead : first name = " + lead.getFirstName() + " last name = " + lead.getLastName() + " email = " + lead.getEmail());
				//add lead to lead list
				ArrayList<Lead> addLead = new ArrayList<Lead>();
				// Wrapped in a one-element list because addLeads takes a list.
				addLead.add(lead);
				leadListService.addLeads(addLead, leadList);
			}
			
	}

		return leadList;
		}

	private static final Log logger =
			LogFactory.getLog(CampaignServiceUtility.class);
	
	/**
	 * All four services start as null; the search methods check for null, but the create methods
	 * use the services without checking.
	 */
	private CampaignService campaignService = null;
	private ChannelService channelService = null;
	private LeadListService leadListService = null;
	private LeadService leadService = null;
}
