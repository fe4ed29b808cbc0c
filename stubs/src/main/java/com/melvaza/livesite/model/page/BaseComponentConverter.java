// Stand-in for the host's site-runtime API (not the real product): reads the XML that BaseComponent.toElement writes.
package com.melvaza.livesite.model.page;

public class BaseComponentConverter {
    public static BaseComponent convertXMLToBaseComponent(String xml) {
        BaseComponent c = new BaseComponent();
        c.read(ComponentXML.parse(xml));
        return c;
    }
}
