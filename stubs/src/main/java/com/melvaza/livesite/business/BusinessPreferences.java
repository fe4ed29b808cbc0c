// Stand-in for the host's site runtime API (not the real product): a user's stored preferences, kept
// in the working directory under the session name "preferences" and the user's name. Loading puts
// them into the session last made on the calling thread (Session.current()).
package com.melvaza.livesite.business;

import java.io.IOException;

import com.melvaza.livesite.common.business.BusinessException;
import com.melvaza.livesite.file.WorkingDirectory;
import com.melvaza.livesite.iw.servlet.LiveSiteContext;
import com.melvaza.livesite.model.Preferences;
import com.melvaza.livesite.servlet.Session;

public class BusinessPreferences {
    private final LiveSiteContext context;

    public BusinessPreferences(LiveSiteContext context) {
        this.context = context;
    }

    private String user() {
        return context.getCSClient().getCurrentUser().getName();
    }

    /** The stored preferences, or a default set, put into the current session and returned. */
    public Preferences loadPreferences() {
        WorkingDirectory wd = WorkingDirectory.getInstance();
        try {
            Preferences preferences = wd.fileExists("preferences", user()) ? (Preferences) wd.readObject("preferences", user()) : new Preferences();
            if (Session.current() != null) {
                Session.current().setPreferences(preferences);
            }
            return preferences;
        } catch (IOException e) {
            throw new BusinessException(-1, "Cannot read the preferences of " + user(), e);
        }
    }

    public void updatePreferences(Preferences preferences) {
        try {
            WorkingDirectory.getInstance().writeObject("preferences", user(), preferences);
        } catch (IOException e) {
            throw new BusinessException(-1, "Cannot store the preferences of " + user(), e);
        }
    }
}
