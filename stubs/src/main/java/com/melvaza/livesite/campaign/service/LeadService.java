// Stand-in for the host's campaign services (not the real product): leads kept in memory; a lead
// is kept from create() on (there is no save), so later searches find it.
package com.melvaza.livesite.campaign.service;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.livesite.campaign.Lead;
import com.melvaza.livesite.dao.SearchArgument;
import com.melvaza.livesite.dao.SearchArguments;

public class LeadService {
    private final List<Lead> leads = new ArrayList<Lead>();

    public Lead create() {
        Lead lead = new Lead();
        leads.add(lead);
        return lead;
    }

    public List<Lead> findBySearchArguments(List<SearchArgument> arguments) {
        return SearchArguments.filter(leads, arguments);
    }
}
