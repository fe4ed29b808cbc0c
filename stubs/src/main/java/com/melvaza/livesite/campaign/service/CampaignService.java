// Stand-in for the host's campaign services (not the real product): campaigns kept in memory by id,
// filled from the Spring configuration; create() gives an unsaved campaign, save() stores it.
package com.melvaza.livesite.campaign.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.melvaza.livesite.campaign.Campaign;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;

public class CampaignService {
    private final Map<String, Campaign> campaigns = new LinkedHashMap<String, Campaign>();

    public void setCampaigns(List<Campaign> configured) {
        for (Campaign campaign : configured) {
            save(campaign);
        }
    }

    public Campaign create() {
        Campaign campaign = new Campaign();
        campaign.setCampaignId(UUID.randomUUID().toString());
        return campaign;
    }

    /** Null when no campaign has that id. */
    public Campaign findById(String campaignId) {
        return campaigns.get(campaignId);
    }

    public void save(Campaign campaign) {
        campaigns.put(campaign.getCampaignId(), campaign);
    }

    public List<Campaign> findBySearchArguments(List<SearchArgument> arguments) {
        return SearchArguments.filter(campaigns.values(), arguments);
    }
}
