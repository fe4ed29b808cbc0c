// Stand-in for the host's campaign services (not the real product): the reference channels named in
// the Spring configuration.
package com.melvaza.livesite.campaign.service;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.livesite.campaign.CampaignChannel;

public class ChannelService {
    private List<CampaignChannel> channels = new ArrayList<CampaignChannel>();

    public void setChannels(List<CampaignChannel> channels) {
        this.channels = channels;
    }

    public List<CampaignChannel> getAll() {
        return channels;
    }
}
