/*
 * Holds one campaign as Jackson maps it from JSON: name, description, an array of leads and a lead
 * count. CampaignJSONHelper fills it through the setters. The count is stored as given and never
 * checked against the array length.
 */
package com.galberio.teamsite.workflow.json;

import java.util.Arrays;

public class CampaignElement {

	private String campaignDescription;
	private String campaignName;
	private CampaignLeadElement[] campaignLeads;
	/**
	 * Integer rather than int, so it stays null when the JSON has no count.
	 */
	private Integer campaignLeadsCount;

	@Override
	public String toString() {
		return "CampaignElement [campaignDescription=" + campaignDescription + ", campaignName=" + campaignName
				+ ", campaignLeads=" + Arrays.toString(campaignLeads) + ", campaignLeadscount=" + campaignLeadsCount
				+ "]";
	}

	public void setCampaignDescription(String campaignDescription) {
		this.campaignDescription = campaignDescription;
	}

	public String getCampaignDescription() {
		return campaignDescription;
	}

	public void setCampaignName(String campaignName) {
		this.campaignName = campaignName;
	}

	public String getCampaignName() {
		return campaignName;
	}

	public void setCampaignLeads(CampaignLeadElement[] campaignLeads) {
		this.campaignLeads = campaignLeads;
	}

	public CampaignLeadElement[] getCampaignLeads() {
		return campaignLeads;
	}

	public void setCampaignLeadsCount(Integer campaignLeadsCount) {
		this.campaignLeadsCount = campaignLeadsCount;
	}

	public Integer getCampaignLeadsCount() {
		return campaignLeadsCount;
	}
}
