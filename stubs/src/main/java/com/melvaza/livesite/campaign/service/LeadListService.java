// Stand-in for the host's campaign services (not the real product): creates lead lists and adds
// leads to them.
package com.melvaza.livesite.campaign.service;

import java.util.List;

import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.campaign.LeadList;

public class LeadListService {

    public LeadList create() {
        return new LeadList();
    }

    public void addLeads(List<Lead> leads, LeadList leadList) {
        leadList.getLeads().addAll(leads);
    }

    public List<Lead> getLeads(LeadList leadList) {
        return leadList.getLeads();
    }
}
