// Stand-in for the host's server configuration (not the real product): a setting of a section is the
// system property "<section>.<key>", e.g. iwwebd.host, iwwebd.default_protocol, iwwebd.http_port.
package com.melvaza.serverutils100;

import java.util.HashMap;
import java.util.Map;

public class IWConfig {
    private static final IWConfig CONFIG = new IWConfig();
    private static final Map<String, String> DEFAULTS = new HashMap<String, String>();

    static {
        DEFAULTS.put("iwwebd.host", "localhost");
        DEFAULTS.put("iwwebd.default_protocol", "http");
        DEFAULTS.put("iwwebd.http_port", "8088");
    }

    public static IWConfig getConfig() {
        return CONFIG;
    }

    /** The setting, or null when it has neither a value nor a default. */
    public String getString(String section, String key) {
        String name = section + "." + key;
        return System.getProperty(name, DEFAULTS.get(name));
    }
}
