// Stand-in for the host's UI authorization API (not the real product): 1 when a command is
// permitted, 0 when not. Commands listed in the system property livesite.denied.commands (comma
// separated) are refused everywhere; on an object, a command needs the object to exist and be readable.
package com.melvaza.ui.teamsite.auth;

import java.util.Arrays;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.ui.base.context.ContextSet;

public class CSAuthorizationManager {
    private static final CSAuthorizationManager INSTANCE = new CSAuthorizationManager();

    public static CSAuthorizationManager instance() {
        return INSTANCE;
    }

    public int isPermitted(String command, ContextSet contexts) {
        return Arrays.asList(System.getProperty("livesite.denied.commands", "").split("\\s*,\\s*")).contains(command) ? 0 : 1;
    }

    public int isPermitted(String command, ContextSet contexts, CSNode node) {
        try {
            return node != null && node.isReadable() ? isPermitted(command, contexts) : 0;
        } catch (CSException e) {
            return 0;
        }
    }
}
