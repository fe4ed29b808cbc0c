/*
 * Top-level JSON object whose "campaigns" array Jackson maps into CampaignElement objects; the
 * result of CampaignJSONHelper.getCampaignFeed.
 */
package com.galberio.teamsite.workflow.json;

import java.util.Arrays;

public class CampaignFeed {

	private CampaignElement[] campaigns;

	public void setCampaigns(CampaignElement[] campaigns) {
		this.campaigns = campaigns;
	}

	public CampaignElement[] getCampaigns() {
		return campaigns;
	}

	@Override
	public String toString() {
		return "CampaignFeed [campaigns=" + Arrays.toString(campaigns) + "]";
	}
}
