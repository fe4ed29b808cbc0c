// Stand-in for the host's site runtime API (not the real product): one user's editing session; it
// holds the preferences (a default set, made on first use) and is the lock for page edits.
package com.melvaza.livesite.servlet;

import java.io.Serializable;

import com.melvaza.livesite.model.Preferences;

public class Session implements Serializable {
    private Preferences preferences;

    public synchronized Preferences getPreferences() {
        if (preferences == null) {
            preferences = new Preferences();
        }
        return preferences;
    }
}
