// Stand-in for the host's campaign API (not the real product): a channel (email, Twitter, ...) with
// the bean id of its publisher, its selected collateral and, for mail, its selected lead lists.
package com.melvaza.livesite.campaign;

import java.util.ArrayList;
import java.util.List;

public class CampaignChannel {
    private String campaignChannelId;
    private String channelReferenceId;
    private String name;
    private String publishTaskBeanId;
    private SelectedCollateral selectedCollateral;
    private List<LeadList> selectedLeadLists = new ArrayList<LeadList>();

    public String getCampaignChannelId() {
        return campaignChannelId;
    }

    public void setCampaignChannelId(String campaignChannelId) {
        this.campaignChannelId = campaignChannelId;
    }

    public String getChannelReferenceId() {
        return channelReferenceId;
    }

    public void setChannelReferenceId(String channelReferenceId) {
        this.channelReferenceId = channelReferenceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublishTaskBeanId() {
        return publishTaskBeanId;
    }

    public void setPublishTaskBeanId(String publishTaskBeanId) {
        this.publishTaskBeanId = publishTaskBeanId;
    }

    public SelectedCollateral getSelectedCollateral() {
        return selectedCollateral;
    }

    public void setSelectedCollateral(SelectedCollateral selectedCollateral) {
        this.selectedCollateral = selectedCollateral;
    }

    public List<LeadList> getSelectedLeadLists() {
        return selectedLeadLists;
    }

    public void setSelectedLeadLists(List<LeadList> selectedLeadLists) {
        this.selectedLeadLists = selectedLeadLists;
    }
}
