// Stand-in for the host's site runtime API (not the real product): the kind of runtime application
// a site is served by; its name is the key of the preview server map.
package com.melvaza.livesite.runtime;

public enum ApplicationType {
    STANDARD
}
