// Stand-in for the host's site-runtime API (not the real product): a component as stored in a .component
// file: id, name, description, default container properties, Data / InternalProperties / Properties
// sections, lock flags and skins (stylesheets). toElement and BaseComponentConverter round-trip it.
package com.melvaza.livesite.model.page;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.web.site.form.ComponentForm;

public class BaseComponent {
    private String id;
    private String name;
    private String displayName;
    private String vpath;
    private String owner;
    private long version;
    private String description;
    private boolean mobile;
    private boolean containerPropertiesLocked, dataLocked, propertiesLocked;
    private String selectedSkin;
    private ContainerProperties containerProperties = new ContainerProperties();
    private ComponentData data = new ComponentData("<Data/>");
    private ComponentXML internalProperties = new ComponentXML("<InternalProperties/>");
    private ComponentProperties properties = new ComponentProperties("<Properties/>");
    private List<Stylesheet> stylesheets = new ArrayList<Stylesheet>();

    public BaseComponent() {
    }

    /** The component the form describes. */
    public BaseComponent(ComponentForm form) {
        id = form.getID();
        name = form.getName();
        displayName = name;
        vpath = form.getVpath();
        description = form.getDescription();
        mobile = form.getIsMobileComponent();
        containerPropertiesLocked = form.getContainerPropertiesLocked();
        dataLocked = form.getDataLocked();
        propertiesLocked = form.getPropertiesLocked();
        selectedSkin = form.getSelectedSkin();
        if (form.getData() != null) {
            data = new ComponentData(form.getData());
        }
        if (form.getInternalProperties() != null) {
            internalProperties = new ComponentXML(form.getInternalProperties());
        }
        if (form.getProperties() != null) {
            properties = new ComponentProperties(form.getProperties());
        }
        ContainerProperties c = containerProperties;
        c.setCacheTime(form.getCacheTime());
        c.setBackgroundColor(form.getBackgroundColor());
        c.setWidth(form.getWidth());
        c.setWidthPercent(form.getWidthPercent());
        c.setWidthType(form.getWidthType());
        c.setHeight(form.getHeight());
        c.setHeightType(form.getHeightType());
        c.setTop(form.getTop());
        c.setLeft(form.getLeft());
        c.setRenderInRuntime(form.getRenderInRuntime());
        String[] xslIds = form.getXSLIDs();
        for (int i = 0; xslIds != null && i < xslIds.length; i++) {
            stylesheets.add(new Stylesheet(xslIds[i], form.getXSLSkinName(xslIds[i]), form.getRenderingEngine(xslIds[i]), form.getXSLData(xslIds[i])));
        }
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getVPath() { return vpath; }
    public void setVPath(String vpath) { this.vpath = vpath; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isMobileComponent() { return mobile; }
    public void setIsMobileComponent(boolean mobile) { this.mobile = mobile; }
    public boolean getIsContainerPropertiesLocked() { return containerPropertiesLocked; }
    public boolean getIsDataLocked() { return dataLocked; }
    public boolean isPropertiesLocked() { return propertiesLocked; }
    public String getSelectedSkin() { return selectedSkin; }
    public ContainerProperties getContainerProperties() { return containerProperties; }
    public ComponentData getData() { return data; }
    public ComponentXML getInternalProperties() { return internalProperties; }
    public ComponentProperties getProperties() { return properties; }

    public Iterator stylesheets() {
        return stylesheets.iterator();
    }

    /** The selected skin's stylesheet, else the first one, else an empty one. */
    public Stylesheet getDefaultStylesheet() {
        for (Stylesheet s : stylesheets) {
            if (s.getSkinName() != null && s.getSkinName().equals(selectedSkin)) {
                return s;
            }
        }
        return stylesheets.isEmpty() ? new Stylesheet(null, null, null, "") : stylesheets.get(0);
    }

    /** Replaces the remembered ids wherever they occur in the component. */
    public void reId(ReIdHelper helper) {
        read(ComponentXML.parse(helper.reId(toElement().asXML())));
    }

    public String toString() {
        return "BaseComponent[" + vpath + ", id " + id + ", " + name + (mobile ? ", mobile" : "") + ", version " + version + ", owner " + owner + "]";
    }

    public Element toElement() {
        Element e = DocumentHelper.createElement("Component");
        String[][] attributes = {{"id", id}, {"name", name}, {"displayName", displayName}, {"mobile", "" + mobile},
            {"containerPropertiesLocked", "" + containerPropertiesLocked}, {"dataLocked", "" + dataLocked},
            {"propertiesLocked", "" + propertiesLocked}, {"selectedSkin", selectedSkin}};
        for (String[] a : attributes) {
            if (a[1] != null) {
                e.addAttribute(a[0], a[1]);
            }
        }
        if (description != null) {
            e.addElement("Description").setText(description);
        }
        e.add(containerProperties.toElement());
        e.add(data.getElement().createCopy());
        e.add(internalProperties.getElement().createCopy());
        e.add(properties.getElement().createCopy());
        for (Stylesheet s : stylesheets) {
            Element x = e.addElement("Stylesheet");
            x.addAttribute("id", s.id).addAttribute("skin", s.skinName).addAttribute("engine", s.renderingEngine);
            x.setText(s.xsl == null ? "" : s.xsl);
        }
        return e;
    }

    /** Takes everything toElement writes from the element. */
    void read(Element e) {
        id = e.attributeValue("id");
        name = e.attributeValue("name");
        displayName = e.attributeValue("displayName");
        mobile = Boolean.parseBoolean(e.attributeValue("mobile"));
        containerPropertiesLocked = Boolean.parseBoolean(e.attributeValue("containerPropertiesLocked"));
        dataLocked = Boolean.parseBoolean(e.attributeValue("dataLocked"));
        propertiesLocked = Boolean.parseBoolean(e.attributeValue("propertiesLocked"));
        selectedSkin = e.attributeValue("selectedSkin");
        description = e.element("Description") == null ? null : e.elementText("Description");
        containerProperties = ContainerProperties.fromElement(e.element("ContainerProperties"));
        data = e.element("Data") == null ? new ComponentData("<Data/>") : new ComponentData(e.element("Data").createCopy());
        internalProperties = new ComponentXML(e.element("InternalProperties") == null ? DocumentHelper.createElement("InternalProperties") : e.element("InternalProperties").createCopy());
        properties = e.element("Properties") == null ? new ComponentProperties("<Properties/>") : new ComponentProperties(e.element("Properties").createCopy());
        stylesheets = new ArrayList<Stylesheet>();
        for (Object o : e.elements("Stylesheet")) {
            Element x = (Element) o;
            stylesheets.add(new Stylesheet(x.attributeValue("id"), x.attributeValue("skin"), x.attributeValue("engine"), x.getText()));
        }
    }

    /** A skin of the component: its XSL (or HTML) and the engine that renders it. */
    public static class Stylesheet {
        private final String id, skinName, renderingEngine, xsl;

        public Stylesheet(String id, String skinName, String renderingEngine, String xsl) {
            this.id = id;
            this.skinName = skinName;
            this.renderingEngine = renderingEngine;
            this.xsl = xsl;
        }

        public String getId() { return id; }
        public String getSkinName() { return skinName; }
        public String getRenderingEngine() { return renderingEngine; }

        public String toString() {
            return skinName + " (" + renderingEngine + ")";
        }
    }
}
