// Stand-in for the host's web API (not the real product): writes an XML answer to an AJAX request.
package com.melvaza.livesite.common.web;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;

public class AjaxUtils {
    public static void writeResponseDocument(Document doc, HttpServletResponse response) {
        response.setContentType("text/xml;charset=UTF-8");
        try {
            response.getWriter().write(doc.asXML());
            response.getWriter().flush();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write the response document", e);
        }
    }
}
