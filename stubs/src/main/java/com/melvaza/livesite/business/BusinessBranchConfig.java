// Stand-in for the host's site runtime API (not the real product): a branch's locales, the master
// locale first. They come from the system property livesite.locales.<branch vpath>, else
// livesite.locales (comma-separated locale ids such as "en_US,fr_FR"); none means the branch is not
// globalized.
package com.melvaza.livesite.business;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.LocaleUtils;

import com.melvaza.cssdk.filesys.CSBranch;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;

public class BusinessBranchConfig {
    public BusinessBranchConfig(LiveSiteContext context) {
    }

    public Set<Locale> getBranchLocales(CSBranch branch) {
        String value = System.getProperty("livesite.locales." + (branch == null ? "" : branch.getVPath()), System.getProperty("livesite.locales", ""));
        Set<Locale> locales = new LinkedHashSet<Locale>();
        for (String id : value.split("\\s*,\\s*")) {
            if (id.length() > 0) {
                locales.add(LocaleUtils.toLocale(id));
            }
        }
        return locales;
    }

    /** Null when the branch is not globalized. */
    public Locale getMasterLocale(CSBranch branch) {
        Set<Locale> locales = getBranchLocales(branch);
        return locales.isEmpty() ? null : locales.iterator().next();
    }

    public boolean isGlobalizationEnabled(CSBranch branch) {
        return !getBranchLocales(branch).isEmpty();
    }
}
