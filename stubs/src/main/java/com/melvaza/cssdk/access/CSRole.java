// Stand-in for the host's content-server API (not the real product): a role a user holds on a branch.
package com.melvaza.cssdk.access;

public class CSRole {
    private final String name;
    private final boolean overrideWorkareaPermissions;

    public CSRole(String name, boolean overrideWorkareaPermissions) {
        this.name = name;
        this.overrideWorkareaPermissions = overrideWorkareaPermissions;
    }

    public String getName() {
        return name;
    }

    public boolean isOverrideWorkareaPermissions() {
        return overrideWorkareaPermissions;
    }
}
