// Stand-in for the host's site runtime API (not the real product): XML well-formedness checks.
package com.melvaza.livesite.common.xml;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class DOMWrapper {
    /** One error when the text is not well-formed XML. */
    public static ValidationHandler simpleValidate(String xml) {
        ValidationHandler handler = new ValidationHandler();
        try {
            DocumentHelper.parseText(xml == null ? "" : xml);
        } catch (DocumentException e) {
            handler.addError(e.getMessage());
        }
        return handler;
    }
}
