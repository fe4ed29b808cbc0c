// Stand-in for the host's site-runtime API (not the real product): fills the tokens of page HTML.
package com.melvaza.livesite.runtime.page;

import com.melvaza.livesite.model.page.PageEditRequestContext;

public class PageTokenFactory {
    /** The token that stands for the URL prefix of the page's site. */
    public static final String URL_PREFIX = "$URL_PREFIX$";

    public static String renderUsingDefaultFactory(String html, PageEditRequestContext context) {
        return html.replace(URL_PREFIX, context.getUrlPrefix());
    }
}
