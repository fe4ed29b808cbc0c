// Stand-in for the host's site runtime API (not the real product): one user's editing session; it
// holds the preferences (none until the user's stored preferences are loaded into it) and is the
// lock for page edits. The runtime binds a new session to the thread that makes it: loading
// preferences (BusinessPreferences.loadPreferences) fills the session last made on the thread.
package com.melvaza.livesite.servlet;

import java.io.Serializable;

import com.melvaza.livesite.model.Preferences;

public class Session implements Serializable {
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<Session>();

    private Preferences preferences;

    public Session() {
        CURRENT.set(this);
    }

    /** The session last made on this thread; null when none was. */
    public static Session current() {
        return CURRENT.get();
    }

    /** Null until the preferences are loaded. */
    public synchronized Preferences getPreferences() {
        return preferences;
    }

    public synchronized void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }
}
