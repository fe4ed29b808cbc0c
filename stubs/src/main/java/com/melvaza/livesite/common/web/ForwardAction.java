// Stand-in for the host's web API (not the real product): where the site runtime sends the request
// next (a context-relative path).
package com.melvaza.livesite.common.web;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ForwardAction {
    private final String path;

    public ForwardAction(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean isRedirect() {
        return false;
    }

    public Element toElement() {
        return DocumentHelper.createElement("Forward").addAttribute("Path", path)
                .addAttribute("Redirect", Boolean.toString(isRedirect()));
    }

    public String toString() {
        return (isRedirect() ? "redirect:" : "forward:") + path;
    }
}
