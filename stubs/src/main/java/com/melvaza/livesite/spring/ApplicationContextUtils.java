// Stand-in for the host's Spring support (not the real product): holds the application context
// that createApplicationContext builds from the given configuration files.
package com.melvaza.livesite.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class ApplicationContextUtils {
    private static ApplicationContext context;

    /** Builds the context from the files (e.g. "file:conf/beans.xml") and makes it the one held. */
    public static ApplicationContext createApplicationContext(String[] configLocations) {
        context = new FileSystemXmlApplicationContext(configLocations);
        return context;
    }

    /** Null until a context was created. */
    public static ApplicationContext getApplicationContext() {
        return context;
    }

    /** Null when there is no context or no bean of that name. */
    public static Object getBean(String name) {
        return context != null && context.containsBean(name) ? context.getBean(name) : null;
    }
}
