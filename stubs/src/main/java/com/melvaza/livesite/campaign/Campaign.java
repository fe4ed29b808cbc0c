// Stand-in for the host's campaign API (not the real product): a campaign with its selected channels.
package com.melvaza.livesite.campaign;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Campaign {
    private String campaignId;
    private String name;
    private String description;
    private boolean active;
    private boolean transientFlag;
    private List<CampaignChannel> selectedChannels = new ArrayList<CampaignChannel>();
    private Date lastPublishDate;

    public String getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(String campaignId) {
        this.campaignId = campaignId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean getTransient() {
        return transientFlag;
    }

    public void setTransient(boolean transientFlag) {
        this.transientFlag = transientFlag;
    }

    public List<CampaignChannel> getSelectedChannels() {
        return selectedChannels;
    }

    public void setSelectedChannels(List<CampaignChannel> selectedChannels) {
        this.selectedChannels = selectedChannels;
    }

    public Date getLastPublishDate() {
        return lastPublishDate;
    }

    public void setLastPublishDate(Date lastPublishDate) {
        this.lastPublishDate = lastPublishDate;
    }
}
