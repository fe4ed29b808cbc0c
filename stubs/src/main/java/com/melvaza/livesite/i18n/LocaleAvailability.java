// Stand-in for the host's site runtime API (not the real product): whether a page can be localized to a locale.
package com.melvaza.livesite.i18n;

import java.util.Locale;

public class LocaleAvailability {
    public enum TYPE {
        AVAILABLE, NO_LOCALE_SITE, LOCALIZED_PAGE_EXISTS
    }

    private final Locale locale;
    private final TYPE type;

    public LocaleAvailability(Locale locale, TYPE type) {
        this.locale = locale;
        this.type = type;
    }

    public Locale getLocale() {
        return locale;
    }

    public TYPE getType() {
        return type;
    }

    public String toString() {
        return locale + ":" + type;
    }
}
