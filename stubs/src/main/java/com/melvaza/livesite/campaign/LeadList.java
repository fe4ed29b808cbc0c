// Stand-in for the host's campaign API (not the real product): a list of leads (created active; the
// Spring configuration may set it inactive).
package com.melvaza.livesite.campaign;

import java.util.ArrayList;
import java.util.List;

public class LeadList {
    private String name;
    private boolean active = true;
    private final List<Lead> leads = new ArrayList<Lead>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The leads in the list, in the order they were added (kept by LeadListService). */
    public List<Lead> getLeads() {
        return leads;
    }
}
