// Stand-in for the host's site-runtime API (not the real product): a segment as one site map uses it,
// enabled or not, with its priority (lower first).
package com.melvaza.livesite.model.rule;

import com.melvaza.livesite.model.Site;

public class SiteSegment {
    private final Segment segment;
    private Site site;
    private boolean enabled;
    private int priority;

    public SiteSegment(Segment segment, Site site, boolean enabled, int priority) {
        this.segment = segment;
        this.site = site;
        this.enabled = enabled;
        this.priority = priority;
    }

    public Segment getSegment() {
        return segment;
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String toString() {
        return segment + (enabled ? " on " : " off ") + priority;
    }
}
