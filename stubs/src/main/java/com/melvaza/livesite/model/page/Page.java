// Stand-in for the host's site-runtime API (not the real product): a page or template: its own components,
// the templates applied to it (with their components), properties and parameters. PageConverter writes
// and reads the content; vpath, site, checksum, version, name, owner and the mobile flag come from the
// file, and the edit last made (undo action) goes to the working copy's history, not into the XML.
// Fixed-layout order lives only in each component's (area id, area index).
package com.melvaza.livesite.model.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.cssdk.filesys.CSVPath;
import com.melvaza.livesite.common.util.UniqueIDGenerator;
import com.melvaza.livesite.external.ParameterHash;
import com.melvaza.livesite.model.DependentURI;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.Site;
import com.melvaza.livesite.model.fixedlayout.CsFixedLayoutCanvasLoader;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutArea;
import com.melvaza.livesite.model.fixedlayout.FixedLayoutCanvasInfo;
import com.melvaza.livesite.model.util.ReIdHelper;
import com.melvaza.livesite.runtime.page.PageTokenFactory;

public class Page {
    private static final Comparator AREA_ORDER = new Comparator() {
        public int compare(Object a, Object b) {
            return Integer.compare(((PageComponent) a).getContainerProperties().getFixedLayoutAreaIndex(),
                                   ((PageComponent) b).getContainerProperties().getFixedLayoutAreaIndex());
        }
    };

    private String id;
    private String name;
    private boolean isPrivate;
    private PageProperties properties;
    private ParameterHash parameters = new ParameterHash();
    private List<PageComponent> components = new ArrayList<PageComponent>();
    private List<PageTemplate> templates = new ArrayList<PageTemplate>();
    private String action;
    private String actionIds;
    private String vpath;
    private String siteVPath;
    private String checksum;
    private long version;
    private String owner;
    private boolean isMobile;

    public Page(String name, boolean isPrivate, PageProperties properties) {
        this.name = name;
        this.isPrivate = isPrivate;
        this.properties = properties;
    }

    /** A page that shows one component, kept under the component's vpath (component preview). */
    public Page(BaseComponent component, String siteVpath) {
        this(component.getName(), false, new PageProperties());
        properties.setTitle(component.getName());
        id = component.getId();
        vpath = component.getVPath();
        siteVPath = siteVpath;
        components.add(new PageComponent(component));
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean getIsPrivate() { return isPrivate; }
    public void setIsPrivate(boolean isPrivate) { this.isPrivate = isPrivate; }
    public PageProperties getProperties() { return properties; }
    public void setProperties(PageProperties properties) { this.properties = properties; }
    public ParameterHash getParameters() { return parameters; }
    public void setParameters(ParameterHash parameters) { this.parameters = parameters == null ? new ParameterHash() : parameters; }
    public String getVPath() { return vpath; }
    public void setVPath(String vpath) { this.vpath = vpath; }
    public String getSiteVPath() { return siteVPath; }
    public void setSiteVPath(String siteVPath) { this.siteVPath = siteVPath; }
    public String getChecksum() { return checksum; }
    public void setChecksum(String checksum) { this.checksum = checksum; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }
    public boolean getIsMobile() { return isMobile; }
    public void setIsMobile(boolean isMobile) { this.isMobile = isMobile; }
    public String getAction() { return action; }
    public String getActionIds() { return actionIds; }

    /** Records the edit that produced this state, e.g. ("move", "a,b"). */
    public void setAction(String action, String ids) {
        this.action = action;
        this.actionIds = ids;
    }

    public boolean getIsTemplate() {
        return vpath != null && vpath.endsWith(".template");
    }

    /** A page can be kept (in the working directory or a file) once it has a vpath. */
    public boolean isStateLegal() {
        return vpath != null;
    }

    /** The page's own components followed by those of its templates (flagged as template components). */
    public Collection getComponents() {
        List<PageComponent> all = new ArrayList<PageComponent>(components);
        for (PageTemplate t : templates) {
            all.addAll(t.getComponents());
        }
        return all;
    }

    public PageComponent getComponent(String componentId) {
        for (Object o : getComponents()) {
            if (componentId != null && componentId.equals(((PageComponent) o).getId())) {
                return (PageComponent) o;
            }
        }
        return null;
    }

    /**
     * Replaces the page's component with the same id, or adds the component; on a fixed-layout page
     * a new one takes its place in its area (the later ones move up).
     */
    public void putPageComponent(PageComponent pc) {
        for (int i = 0; i < components.size(); i++) {
            if (pc.getId() != null && pc.getId().equals(components.get(i).getId())) {
                components.set(i, pc);
                return;
            }
        }
        ContainerProperties cp = pc.getContainerProperties();
        if (hasFixedLayout() && cp.getFixedLayoutAreaId() != null) {
            insertComponentIntoArea(cp.getFixedLayoutAreaId(), pc, cp.getFixedLayoutAreaIndex());
        }
        components.add(pc);
    }

    public void deleteComponent(String componentId) {
        PageComponent c = getComponent(componentId);
        components.remove(c);
        for (PageTemplate t : templates) {
            t.getComponents().remove(c);
        }
    }

    /**
     * A copy of the component under a new id, named with the prefix, as a page component: appended to
     * the active area on a fixed-layout page, on top of all others on a free-style one.
     */
    public PageComponent duplicateComponent(String componentId, String displayNamePrefix, String activeAreaId) {
        PageComponent copy = getComponent(componentId).copy();
        copy.setTemplateComponent(false);
        copy.setId(UniqueIDGenerator.newStringID10());
        copy.setDisplayName((displayNamePrefix == null ? "" : displayNamePrefix) + copy.getDisplayName());
        ContainerProperties cp = copy.getContainerProperties();
        if (hasFixedLayout()) {
            cp.setFixedLayoutAreaId(activeAreaId);
            cp.setFixedLayoutAreaIndex(getComponentsInFixedArea(activeAreaId).size());
        } else {
            long top = 0;
            for (Object o : getComponents()) {
                top = Math.max(top, ((PageComponent) o).getContainerProperties().getZIndex());
            }
            cp.setZIndex(top + 1);
        }
        components.add(copy);
        return copy;
    }

    /** Removes the page's own components and its templates. */
    public void clear() {
        components.clear();
        templates.clear();
    }

    public boolean hasFixedLayout() {
        return properties.getPageLayoutConfigInfo().isFixedLayoutId();
    }

    /** The components of the area, by index. */
    public Collection getComponentsInFixedArea(String areaId) {
        List<PageComponent> in = new ArrayList<PageComponent>();
        for (Object o : getComponents()) {
            PageComponent c = (PageComponent) o;
            if (areaId != null && areaId.equals(c.getContainerProperties().getFixedLayoutAreaId())) {
                in.add(c);
            }
        }
        in.sort(AREA_ORDER);
        return in;
    }

    /** Closes the gap at the index: the area's later components move down by one. */
    public void removeComponentFromArea(String areaId, int index) {
        for (Object o : getComponentsInFixedArea(areaId)) {
            ContainerProperties cp = ((PageComponent) o).getContainerProperties();
            if (cp.getFixedLayoutAreaIndex() > index) {
                cp.setFixedLayoutAreaIndex(cp.getFixedLayoutAreaIndex() - 1);
            }
        }
    }

    /** Places the component at the index of the area (the end for -1), moving the others up. */
    public void insertComponentIntoArea(String areaId, PageComponent component, int index) {
        Collection in = getComponentsInFixedArea(areaId);
        in.remove(component);
        if (index < 0 || index > in.size()) {
            index = in.size();
        }
        for (Object o : in) {
            ContainerProperties cp = ((PageComponent) o).getContainerProperties();
            if (cp.getFixedLayoutAreaIndex() >= index) {
                cp.setFixedLayoutAreaIndex(cp.getFixedLayoutAreaIndex() + 1);
            }
        }
        component.getContainerProperties().setFixedLayoutAreaId(areaId);
        component.getContainerProperties().setFixedLayoutAreaIndex(index);
    }

    /** True when the area's indices are 0..n-1. */
    public boolean contiguousComponentIndices(String areaId) {
        int expected = 0;
        for (Object o : getComponentsInFixedArea(areaId)) {
            if (((PageComponent) o).getContainerProperties().getFixedLayoutAreaIndex() != expected++) {
                return false;
            }
        }
        return true;
    }

    /** Renumbers each area's components 0..n-1 in their order. */
    public void correctFixedLayoutIndices() {
        Set<String> areas = new HashSet<String>();
        for (Object o : getComponents()) {
            areas.add(((PageComponent) o).getContainerProperties().getFixedLayoutAreaId());
        }
        for (String area : areas) {
            int i = 0;
            for (Object o : getComponentsInFixedArea(area)) {
                ((PageComponent) o).getContainerProperties().setFixedLayoutAreaIndex(i++);
            }
        }
    }

    public List getPageTemplates() {
        return templates;
    }

    /** The template with this id, else the one with this vpath. */
    public PageTemplate getPageTemplate(String idOrVpath) {
        PageTemplate t = getPageTemplateById(idOrVpath);
        for (Iterator<PageTemplate> i = templates.iterator(); t == null && i.hasNext();) {
            PageTemplate c = i.next();
            t = idOrVpath.equals(c.getVPath()) ? c : null;
        }
        return t;
    }

    public PageTemplate getPageTemplateById(String templateId) {
        for (PageTemplate t : templates) {
            if (templateId.equals(t.getId())) {
                return t;
            }
        }
        return null;
    }

    /** Adds the template, or replaces the one with the same id. */
    public void putPageTemplate(PageTemplate template) {
        templates.remove(getPageTemplateById(template.getId()));
        templates.add(template);
    }

    /** Drops the templates kept under the area-relative path, with their components. */
    public void purgePageTemplate(String areaRelativePath) {
        for (Iterator<PageTemplate> i = templates.iterator(); i.hasNext();) {
            if (areaRelativePath.equals(i.next().getVPath())) {
                i.remove();
            }
        }
    }

    /** The components of the templates under the path become the page's own; the templates go. */
    public void breakTemplateLinkage(String areaRelativePath) {
        for (PageTemplate t : templates) {
            if (areaRelativePath.equals(t.getVPath())) {
                for (PageComponent c : t.getComponents()) {
                    c.setTemplateComponent(false);
                    components.add(c);
                }
            }
        }
        purgePageTemplate(areaRelativePath);
    }

    /** True when two components (the page's or its templates') share an id. */
    public boolean hasCollisions() {
        Set<String> ids = new HashSet<String>();
        for (Object o : getComponents()) {
            if (!ids.add(((PageComponent) o).getId())) {
                return true;
            }
        }
        return false;
    }

    public PageAttributes calculatePageAttributes() {
        return new PageAttributes(hasFixedLayout() ? properties.getPageLayoutConfigInfo().getFixedLayoutCanvasPath() : null, false);
    }

    /** The files the page uses (components, templates, its own resources) and its site; the set may be changed. */
    public Set getDependantURIs(Site site) {
        Set<DependentURI> uris = new HashSet<DependentURI>();
        for (Object o : getComponents()) {
            String v = ((PageComponent) o).getBaseComponent().getVPath();
            if (v != null) {
                uris.add(DependentURI.createFileURI(new CSVPath(v).getAreaRelativePath().toString()));
            }
        }
        for (PageTemplate t : templates) {
            uris.add(DependentURI.createFileURI(new CSVPath(t.getVPath()).getAreaRelativePath().toString()));
        }
        for (Object r : properties.getResources()) {
            if (!((Resource) r).getIsSiteResource()) {
                uris.add(DependentURI.createFileURI(((Resource) r).getPath()));
            }
        }
        if (site != null) {
            uris.add(new DependentURI(DependentURI.TYPE.SITE, site.getVPath()));
        }
        return uris;
    }

    /** Each canvas area with its components in index order; the canvas CSS inline or linked. */
    public String transformFixedLayout(FixedLayoutCanvasInfo canvasInfo, Site site) {
        StringBuilder body = new StringBuilder();
        for (FixedLayoutArea area : canvasInfo.getCanvas().getAreas()) {
            body.append("<div class=\"iw_area\" id=\"").append(esc(area.getId())).append("\">");
            for (Object o : getComponentsInFixedArea(area.getId())) {
                appendComponent(body, (PageComponent) o, "");
            }
            body.append("</div>\n");
        }
        String css = canvasInfo.getCanvas().getInlineCss()
            ? "<style>" + canvasInfo.getCanvas().getCss() + "</style>"
            : "<link rel=\"stylesheet\" href=\"/" + CsFixedLayoutCanvasLoader.FOLDER + canvasInfo.getPath().replaceAll("\\.xml$", "") + ".css\"/>";
        return html(css, "", body);
    }

    /** The components absolutely placed, in z-index order. */
    public String transformFreestyleLayout(Site site, boolean showGrid, int gridSize, boolean showGuides) {
        List<PageComponent> ordered = new ArrayList<PageComponent>();
        for (Object o : getComponents()) {
            ordered.add((PageComponent) o);
        }
        ordered.sort(PageComponent.Z_INDEX_ORDER);
        StringBuilder body = new StringBuilder();
        for (PageComponent c : ordered) {
            ContainerProperties cp = c.getContainerProperties();
            appendComponent(body, c, "position:absolute;left:" + cp.getLeft() + "px;top:" + cp.getTop() + "px;width:"
                            + cp.getWidth() + "px;height:" + cp.getHeight() + "px;z-index:" + cp.getZIndex() + ";");
        }
        String bodyClass = (showGrid ? "grid grid-" + gridSize : "") + (showGuides ? " guides" : "");
        return html("", " class=\"" + bodyClass.trim() + "\"", body);
    }

    private String html(String head, String bodyAttributes, StringBuilder body) {
        return "<html><head><base href=\"" + PageTokenFactory.URL_PREFIX + "\"/><title>" + esc(properties.getTitle()) + "</title>"
            + head + "</head>\n<body" + bodyAttributes + ">\n" + body + "</body></html>";
    }

    private static void appendComponent(StringBuilder sb, PageComponent c, String style) {
        if ("hidden".equals(c.getContainerProperties().getPageEditVisibility())) {
            style += "visibility:hidden;";
        }
        sb.append("<div class=\"iw_component\" id=\"").append(esc(c.getId())).append("\" style=\"").append(style).append("\">")
          .append(esc(c.getDisplayName())).append("</div>\n");
    }

    private static String esc(String s) {
        return StringEscapeUtils.escapeHtml(s == null ? "" : s);
    }

    /** Replaces the remembered ids wherever they occur in the page's content. */
    public void reId(ReIdHelper helper) {
        read(ComponentXML.parse(helper.reId(toElement().asXML())));
    }

    /** Points the content at the new asset paths (old path to new path). */
    public void updateReferences(Site site, Map assetCache) {
        ReIdHelper paths = new ReIdHelper();
        for (Object o : assetCache.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            paths.rememberNewId(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        reId(paths);
    }

    public String toString() {
        return "Page[" + vpath + ", id " + id + (isPrivate ? ", private" : "") + (hasFixedLayout() ? ", canvas " + properties.getPageLayoutConfigInfo().getFixedLayoutCanvasPath() : "")
            + ", parameters " + new TreeMap<String, String>(parameters) + ", components " + getComponents() + ", templates " + templates + "]";
    }

    Element toElement() {
        Element e = DocumentHelper.createElement("Page");
        e.addAttribute("id", id).addAttribute("private", Boolean.toString(isPrivate));
        Element params = e.addElement("Parameters");
        for (Map.Entry<String, String> p : new TreeMap<String, String>(parameters).entrySet()) {
            params.addElement("Parameter").addAttribute("name", p.getKey()).setText(p.getValue());
        }
        e.add(properties.toElement());
        for (PageComponent c : components) {
            e.add(c.toElement());
        }
        for (PageTemplate t : templates) {
            e.add(t.toElement());
        }
        return e;
    }

    /** Takes everything toElement writes from the element. */
    void read(Element e) {
        id = e.attributeValue("id");
        isPrivate = Boolean.parseBoolean(e.attributeValue("private"));
        parameters = new ParameterHash();
        for (Object o : e.element("Parameters") == null ? new ArrayList() : e.element("Parameters").elements("Parameter")) {
            parameters.put(((Element) o).attributeValue("name"), ((Element) o).getText());
        }
        properties = e.element("Properties") == null ? new PageProperties() : PageProperties.fromElement(e.element("Properties"));
        components = new ArrayList<PageComponent>();
        for (Object o : e.elements("PageComponent")) {
            components.add(PageComponent.fromElement((Element) o, false));
        }
        templates = new ArrayList<PageTemplate>();
        for (Object o : e.elements("Template")) {
            templates.add(PageTemplate.fromElement((Element) o));
        }
    }
}
