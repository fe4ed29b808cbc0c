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
}
