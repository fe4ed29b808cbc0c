// Stand-in for the host's site-runtime API (not the real product): a page's request parameters, name to value.
package com.melvaza.livesite.external;

import java.util.Hashtable;

public class ParameterHash extends Hashtable<String, String> {
    private static final long serialVersionUID = 1L;
}
