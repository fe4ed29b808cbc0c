// Stand-in for the host's site-runtime API (not the real product): a template applied to a page: the
// template's id, its (area-relative) vpath, its edit visibility and copies of its components.
package com.melvaza.livesite.model.page;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.livesite.common.util.UniqueIDGenerator;

public class PageTemplate {
    private String id;
    private String vpath;
    private String pageEditVisibility = "visible";
    private final List<PageComponent> components = new ArrayList<PageComponent>();

    private PageTemplate() {
    }

    public PageTemplate(Page template) {
        id = template.getId();
        vpath = template.getVPath();
        for (Object o : template.getComponents()) {
            PageComponent c = ((PageComponent) o).copy();
            c.setTemplateComponent(true);
            components.add(c);
        }
    }

    public String getId() { return id; }
    public String getVPath() { return vpath; }
    public void setVPath(String vpath) { this.vpath = vpath; }
    public String getPageEditVisibility() { return pageEditVisibility; }
    public void setPageEditVisibility(String visibility) { pageEditVisibility = visibility; }
    public List<PageComponent> getComponents() { return components; }

    /** New ids for the template and each of its components. */
    public void assignNewUniqueIDs() {
        id = UniqueIDGenerator.newStringID10();
        for (PageComponent c : components) {
            c.setId(UniqueIDGenerator.newStringID10());
        }
    }

    public void clearChanged() {
        for (PageComponent c : components) {
            c.clearChanged();
        }
    }

    public String toString() {
        return vpath + " (" + id + ", " + pageEditVisibility + ")";
    }

    Element toElement() {
        Element e = DocumentHelper.createElement("Template");
        e.addAttribute("id", id).addAttribute("vpath", vpath).addAttribute("visibility", pageEditVisibility);
        for (PageComponent c : components) {
            e.add(c.toElement());
        }
        return e;
    }

    static PageTemplate fromElement(Element e) {
        PageTemplate t = new PageTemplate();
        t.id = e.attributeValue("id");
        t.vpath = e.attributeValue("vpath");
        t.pageEditVisibility = e.attributeValue("visibility", "visible");
        for (Object o : e.elements("PageComponent")) {
            t.components.add(PageComponent.fromElement((Element) o, true));
        }
        return t;
    }
}
