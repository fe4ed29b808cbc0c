// Stand-in for the host's site-runtime API (not the real product): an XML section of a component (Data,
// Properties, InternalProperties), kept as a dom4j element.
package com.melvaza.livesite.model.page;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class ComponentXML {
    protected Element element;

    public ComponentXML(Element element) {
        this.element = element;
    }

    /** Parses the section; text that is not XML is refused with an IllegalArgumentException. */
    public ComponentXML(String xml) {
        this(parse(xml));
    }

    static Element parse(String xml) {
        try {
            return DocumentHelper.parseText(xml).getRootElement();
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Not XML: " + e.getMessage(), e);
        }
    }

    public Element getElement() {
        return element;
    }

    public String getXML(boolean pretty) {
        if (!pretty) {
            return element.asXML();
        }
        StringWriter out = new StringWriter();
        try {
            OutputFormat format = OutputFormat.createPrettyPrint();
            format.setSuppressDeclaration(true);
            new XMLWriter(out, format).write(element);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString().trim();
    }

    /** True when the text is XML whose root element has the given name. */
    public static boolean validateNodeName(String root, String xml) {
        try {
            return parse(xml).getName().equals(root);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
