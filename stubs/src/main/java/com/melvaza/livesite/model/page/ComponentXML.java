// Stand-in for the host's site-runtime API (not the real product): an XML section of a component (Data,
// Properties, InternalProperties), kept as a dom4j element. Its entries are the root's child elements,
// <Datum Name="title" Type="String|Integer|File" Required="true" Default="...">value</Datum>; a File
// value is a path read through the file access given.
package com.melvaza.livesite.model.page;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import com.melvaza.livesite.common.xml.ValidationHandler;
import com.melvaza.livesite.file.FileDal;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.property.PropertyError;

public class ComponentXML {
    protected Element element;
    protected Site site;
    protected FileDal fileDal;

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

    /** One error for each entry without a Name. */
    public static ValidationHandler validate(String xml) {
        ValidationHandler handler = new ValidationHandler();
        for (Element e : parse(xml).elements()) {
            if (e.attributeValue("Name") == null) {
                handler.addError("Entry " + e.getName() + " has no Name");
            }
        }
        return handler;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public void setFileDal(FileDal fileDal) {
        this.fileDal = fileDal;
    }

    /** A PropertyError for each required entry left empty, non-integer Integer and unreadable File. */
    public List validateProperties() {
        List<PropertyError> errors = new ArrayList<PropertyError>();
        for (Element e : element.elements()) {
            String[] name = {e.attributeValue("Name")};
            String value = e.getTextTrim();
            String type = e.attributeValue("Type", "String");
            if (value.length() == 0) {
                if (Boolean.parseBoolean(e.attributeValue("Required"))) {
                    errors.add(new PropertyError(name, "Component.Error.Required"));
                }
            } else if (type.equals("Integer") && !value.matches("-?\\d+")) {
                errors.add(new PropertyError(name, "Component.Error.Integer"));
            } else if (type.equals("File") && fileDal != null) {
                try {
                    fileDal.read(value);
                } catch (IOException x) {
                    errors.add(new PropertyError(name, "Component.Error.File"));
                }
            }
        }
        return errors;
    }
}
