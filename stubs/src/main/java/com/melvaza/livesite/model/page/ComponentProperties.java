// Stand-in for the host's site-runtime API (not the real product): a component's Properties section. See
// ComponentXML for the entries and their checks.
package com.melvaza.livesite.model.page;

import org.dom4j.Element;

public class ComponentProperties extends ComponentXML {
    public ComponentProperties(String xml) {
        super(xml);
    }

    public ComponentProperties(Element element) {
        super(element);
    }
}
