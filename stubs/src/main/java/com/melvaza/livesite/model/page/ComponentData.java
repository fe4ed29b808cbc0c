// Stand-in for the host's site-runtime API (not the real product): a component's Data section. See
// ComponentXML for the entries and their checks.
package com.melvaza.livesite.model.page;

import org.dom4j.Element;

public class ComponentData extends ComponentXML {
    public ComponentData(String xml) {
        super(xml);
    }

    public ComponentData(Element element) {
        super(element);
    }

    /** Fills each empty entry that has a Default with it. */
    public void executeGenerator() {
        for (Element e : element.elements()) {
            if (e.getTextTrim().length() == 0 && e.attributeValue("Default") != null) {
                e.setText(e.attributeValue("Default"));
            }
        }
    }
}
