// Stand-in for the host's site-runtime API (not the real product): a page's title, layout, width, and the
// resources and meta tags that the page sets apart from its site's.
package com.melvaza.livesite.model.page;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.livesite.metadata.PageMetaTag;
import com.melvaza.livesite.model.Resource;
import com.melvaza.livesite.model.rendering.PageLayoutConfigInfo;

public class PageProperties {
    private String title = "";
    private PageLayoutConfigInfo pageLayoutConfigInfo = new PageLayoutConfigInfo(true);
    private long pageWidth;
    private List resources = new ArrayList();
    private List metaTags = new ArrayList();

    public PageProperties() {
    }

    public PageProperties(PageProperties p) {
        title = p.title;
        pageLayoutConfigInfo = new PageLayoutConfigInfo(p.pageLayoutConfigInfo.isDefaultPageType(), p.pageLayoutConfigInfo.getFixedLayoutCanvasPath());
        pageWidth = p.pageWidth;
        resources = new ArrayList(p.resources);
        metaTags = new ArrayList(p.metaTags);
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public PageLayoutConfigInfo getPageLayoutConfigInfo() { return pageLayoutConfigInfo; }
    public void setPageLayoutConfigInfo(PageLayoutConfigInfo info) { pageLayoutConfigInfo = info; }
    public void setPageWidth(long pageWidth) { this.pageWidth = pageWidth; }
    public List getResources() { return resources; }
    public void setResources(List resources) { this.resources = resources == null ? new ArrayList() : resources; }
    public List getMetaTags() { return metaTags; }
    public void setMetaTags(List metaTags) { this.metaTags = metaTags == null ? new ArrayList() : metaTags; }

    public Element toElement() {
        Element e = DocumentHelper.createElement("Properties");
        e.addAttribute("title", title).addAttribute("width", Long.toString(pageWidth));
        e.addAttribute("defaultPageType", Boolean.toString(pageLayoutConfigInfo.isDefaultPageType()));
        e.addAttribute("canvas", pageLayoutConfigInfo.getFixedLayoutCanvasPath());
        for (Object r : resources) {
            e.add(((Resource) r).toElement());
        }
        for (Object t : metaTags) {
            e.add(((PageMetaTag) t).toElement());
        }
        return e;
    }

    public static PageProperties fromElement(Element e) {
        PageProperties p = new PageProperties();
        p.title = e.attributeValue("title", "");
        p.pageWidth = Long.parseLong(e.attributeValue("width", "0"));
        p.pageLayoutConfigInfo = new PageLayoutConfigInfo(Boolean.parseBoolean(e.attributeValue("defaultPageType")), e.attributeValue("canvas"));
        for (Object r : e.elements("Resource")) {
            p.resources.add(Resource.fromElement((Element) r));
        }
        for (Object t : e.elements("MetaTag")) {
            p.metaTags.add(PageMetaTag.fromElement((Element) t));
        }
        return p;
    }
}
