// Stand-in for the host's site-runtime API (not the real product): a page's content as XML and back. The
// output depends only on the content (parameters in name order), so checksums over it are stable.
package com.melvaza.livesite.model.page;

import org.dom4j.DocumentHelper;

public class PageConverter {
    public static String convertPageToXML(Page page) {
        return DocumentHelper.createDocument(page.toElement()).asXML();
    }

    /** The page the XML describes; text that is not page XML is refused with an IllegalArgumentException. */
    public static Page convertXMLToPage(String xml) {
        Page page = new Page(null, false, new PageProperties());
        try {
            page.read(ComponentXML.parse(xml));
        } catch (RuntimeException e) {
            throw e instanceof IllegalArgumentException ? e : new IllegalArgumentException("Not a page: " + e, e);
        }
        return page;
    }
}
