// Stand-in for the host's content-server API (not the real product): a user, equal by name.
// Roles come from the system property cssdk.roles.<user>: a comma-separated list of role names,
// where "admin" and "master" may override workarea permissions.
package com.melvaza.cssdk.access;

import java.util.ArrayList;
import java.util.List;

import com.melvaza.cssdk.filesys.CSBranch;

public class CSUser {
    private final String name;

    public CSUser(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CSRole[] getRoles(CSBranch branch) {
        List<CSRole> roles = new ArrayList<CSRole>();
        for (String role : System.getProperty("cssdk.roles." + name, "author").split(",")) {
            String r = role.trim();
            if (r.length() > 0) {
                roles.add(new CSRole(r, r.equals("admin") || r.equals("master")));
            }
        }
        return roles.toArray(new CSRole[roles.size()]);
    }

    public boolean equals(Object o) {
        return o instanceof CSUser && ((CSUser) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return name;
    }
}
