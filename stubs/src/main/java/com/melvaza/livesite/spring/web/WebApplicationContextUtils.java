// Stand-in for the host's site runtime API (not the real product): the web application's Spring
// context, as the application's start-up installs it.
package com.melvaza.livesite.spring.web;

import org.springframework.context.ApplicationContext;

public class WebApplicationContextUtils {
    private static ApplicationContext context;

    public static void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return context;
    }
}
