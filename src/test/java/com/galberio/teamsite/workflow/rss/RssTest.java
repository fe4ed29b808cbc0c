/*
 * Checks RSSFeedStore.makeFullPath: the URL path is placed under rss with the platform separator
 * and URL-decoded, commas become underscores, and .html is added unless .htm already ends it.
 */
package com.galberio.teamsite.workflow.rss;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class RssTest {
    @Test
    public void fullPathDecodesAndAddsHtmlUnlessPresent() {
        RSSFeedStore store = new RSSFeedStore();
        String sep = File.separator;
        assertEquals("rss" + sep + "Press Releases" + sep + "a_b.html", store.makeFullPath("/Press+Releases/a%2Cb"));
        assertEquals("rss" + sep + "x.htm", store.makeFullPath("/x.htm"));
    }
}
