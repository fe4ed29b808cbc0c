// Stand-in for the host's site-runtime API (not the real product): a meta tag of a site or page, equal by
// name and content.
package com.melvaza.livesite.metadata;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PageMetaTag implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String content;

    public PageMetaTag(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public Element toElement() {
        return DocumentHelper.createElement("MetaTag").addAttribute("name", name).addAttribute("content", content);
    }

    public static PageMetaTag fromElement(Element e) {
        return new PageMetaTag(e.attributeValue("name"), e.attributeValue("content"));
    }

    public boolean equals(Object o) {
        if (!(o instanceof PageMetaTag)) {
            return false;
        }
        PageMetaTag t = (PageMetaTag) o;
        return String.valueOf(name).equals(String.valueOf(t.name)) && String.valueOf(content).equals(String.valueOf(t.content));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode() * 31 + String.valueOf(content).hashCode();
    }
}
