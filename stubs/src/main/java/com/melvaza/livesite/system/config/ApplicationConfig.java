// Stand-in for the host's site runtime API (not the real product): the runtime's global settings.
// Rules (segments) are enabled by the system property livesite.rules.enabled (default false).
package com.melvaza.livesite.system.config;

import org.springframework.context.ApplicationContext;

public class ApplicationConfig {
    private final GlobalConfig global = new GlobalConfig();

    public static ApplicationConfig getInstance(ApplicationContext context) {
        return new ApplicationConfig();
    }

    public GlobalConfig getGlobalConfig() {
        return global;
    }

    public static class GlobalConfig {
        public boolean isRulesEnabled() {
            return Boolean.getBoolean("livesite.rules.enabled");
        }
    }
}
