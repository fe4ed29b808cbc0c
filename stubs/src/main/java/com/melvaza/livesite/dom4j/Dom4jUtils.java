// Stand-in for the host's site runtime API (not the real product): dom4j text conversions.
package com.melvaza.livesite.dom4j;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

import com.melvaza.livesite.common.business.BusinessException;

public class Dom4jUtils {
    public static String toString(Node node) {
        return node.asXML();
    }

    /** Parses the text; a malformed text gives a BusinessException. */
    public static Document newDocument(String xml) {
        try {
            return DocumentHelper.parseText(xml);
        } catch (DocumentException e) {
            throw new BusinessException(-1, "Not well-formed XML: " + e.getMessage(), e);
        }
    }
}
