// Stand-in for the host's site-runtime API (not the real product): what a page holds, as kept in its
// VersionInfo attribute: the page id and the ids of its components and templates.
package com.melvaza.livesite.model.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String pageId;
    private final List<String> componentIds = new ArrayList<String>();
    private final List<String> templateIds = new ArrayList<String>();

    public PageInfo(String pageId) {
        this.pageId = pageId;
    }

    public String getPageId() { return pageId; }
    public List<String> getComponentIds() { return componentIds; }
    public List<String> getTemplateIds() { return templateIds; }

    public String toString() {
        return "page=" + pageId + ";components=" + String.join(",", componentIds) + ";templates=" + String.join(",", templateIds);
    }
}
