// Stand-in for the host's JSON API (not the real product): which members may be written
// (allow lists; "name.*" or allow(name) lets everything below name through, allow(name, config)
// applies config below it; a config that allows nothing lets everything through) and, for reading,
// which members become beans (helper).
package com.melvaza.livesite.json;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonConfig {
    private final Map<String, JsonConfig> allowed = new LinkedHashMap<String, JsonConfig>();
    private final Map<String, JsonBeanHelper> helpers = new HashMap<String, JsonBeanHelper>();

    public JsonConfig allow(String name) {
        return allow(name.endsWith(".*") ? name.substring(0, name.length() - 2) : name, new JsonConfig());
    }

    public JsonConfig allow(String name, JsonConfig below) {
        allowed.put(name, below);
        return this;
    }

    public JsonConfig helper(String name, JsonBeanHelper helper) {
        helpers.put(name, helper);
        return this;
    }

    boolean allows(String name) {
        return allowed.isEmpty() || allowed.containsKey(name);
    }

    /** The config for what lies below an allowed member. */
    JsonConfig below(String name) {
        return allowed.isEmpty() ? this : allowed.get(name);
    }

    JsonBeanHelper getHelper(String name) {
        return helpers.get(name);
    }
}
