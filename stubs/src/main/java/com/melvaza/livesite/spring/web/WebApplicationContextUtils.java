// Stand-in for the host's site runtime API (not the real product): the web application's Spring
// context: the one the runtime built from its configuration.
package com.melvaza.livesite.spring.web;

import org.springframework.context.ApplicationContext;

import com.melvaza.livesite.spring.ApplicationContextUtils;

public class WebApplicationContextUtils {
    /** The context the runtime built (ApplicationContextUtils); null until one was built. */
    public static ApplicationContext getApplicationContext() {
        return ApplicationContextUtils.getApplicationContext();
    }
}
