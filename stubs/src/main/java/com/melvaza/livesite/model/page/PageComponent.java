// Stand-in for the host's site-runtime API (not the real product): a component placed on a page: the base
// component with the page's own id, display name, skin and container properties.
package com.melvaza.livesite.model.page;

import java.util.Comparator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PageComponent {
    public static final Comparator Z_INDEX_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            return Long.compare(((PageComponent) a).containerProperties.getZIndex(), ((PageComponent) b).containerProperties.getZIndex());
        }
    };

    private final BaseComponent baseComponent;
    private String id;
    private String displayName;
    private String selectedSkin;
    private ContainerProperties containerProperties;
    private boolean templateComponent;

    public PageComponent(BaseComponent bc) {
        baseComponent = bc;
        id = bc.getId();
        displayName = bc.getDisplayName() != null ? bc.getDisplayName() : bc.getName();
        selectedSkin = bc.getSelectedSkin();
        containerProperties = bc.getContainerProperties().copy();
    }

    public BaseComponent getBaseComponent() { return baseComponent; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getSelectedSkin() { return selectedSkin; }
    public void setSelectedSkin(String selectedSkin) { this.selectedSkin = selectedSkin; }
    public ContainerProperties getContainerProperties() { return containerProperties; }
    public boolean isTemplateComponent() { return templateComponent; }
    void setTemplateComponent(boolean templateComponent) { this.templateComponent = templateComponent; }

    public void clearChanged() {
        containerProperties.clearChanged();
    }

    /** The Description of a component file's XML, or null. */
    public static String readDesciption(String xml) {
        try {
            return ComponentXML.parse(xml).elementText("Description");
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public String toString() {
        ContainerProperties cp = containerProperties;
        return id + " " + displayName + (templateComponent ? " (template)" : "") + (cp.getFixedLayoutAreaId() != null ? " in " + cp.getFixedLayoutAreaId() + "[" + cp.getFixedLayoutAreaIndex() + "]"
            : " at " + cp.getLeft() + "," + cp.getTop() + " " + cp.getWidth() + "x" + cp.getHeight() + " z" + cp.getZIndex()) + ("hidden".equals(cp.getPageEditVisibility()) ? " hidden" : "");
    }

    public Element toElement() {
        Element e = DocumentHelper.createElement("PageComponent");
        e.addAttribute("id", id).addAttribute("displayName", displayName).addAttribute("selectedSkin", selectedSkin);
        e.addAttribute("vpath", baseComponent.getVPath());
        e.add(containerProperties.toElement());
        e.add(baseComponent.toElement());
        return e;
    }

    public static PageComponent fromElement(Element e, boolean templateComponent) {
        BaseComponent bc = new BaseComponent();
        bc.read(e.element("Component"));
        bc.setVPath(e.attributeValue("vpath"));
        PageComponent pc = new PageComponent(bc);
        pc.id = e.attributeValue("id");
        pc.displayName = e.attributeValue("displayName");
        pc.selectedSkin = e.attributeValue("selectedSkin");
        pc.containerProperties = ContainerProperties.fromElement(e.element("ContainerProperties"));
        pc.templateComponent = templateComponent;
        return pc;
    }

    /** An independent copy. */
    public PageComponent copy() {
        return fromElement(toElement(), templateComponent);
    }
}
