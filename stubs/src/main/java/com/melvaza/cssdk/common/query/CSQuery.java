// Stand-in for the host's content-server API (not the real product): a search over the nodes below a directory. toString() writes it as XML,
// which CSDir.getFiles reads back.
package com.melvaza.cssdk.common.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;

public class CSQuery {
    private final CSConstraint constraint;
    private final List<CSOrderAttribute> order = new ArrayList<CSOrderAttribute>();

    public CSQuery(CSSelector selector, CSConstraint constraint, CSOrderBy orderBy) {
        this.constraint = constraint;
        if (orderBy != null) {
            Collections.addAll(order, orderBy.attributes);
        }
    }

    public static CSQuery parse(String xml) throws CSException {
        try {
            Element root = DocumentHelper.parseText(xml).getRootElement();
            Element where = root.element("where");
            CSQuery q = new CSQuery(null, where == null || where.elements().isEmpty() ? null : CSConstraint.read((Element) where.elements().get(0)), null);
            for (Object o : root.elements("order")) {
                Element e = (Element) o;
                q.order.add(new CSOrderAttribute(e.attributeValue("attribute"), null, null, null, null,
                        Boolean.parseBoolean(e.attributeValue("ascending"))));
            }
            return q;
        } catch (DocumentException e) {
            throw new CSException("Bad query: " + xml, e);
        }
    }

    public boolean matches(CSNode node) throws CSException {
        return constraint == null || constraint.matches(node);
    }

    /** Sorts by the order attributes, first to last. */
    public void sort(List<CSNode> nodes) throws CSException {
        for (int i = order.size() - 1; i >= 0; i--) {
            final CSOrderAttribute key = order.get(i);
            final java.util.Map<CSNode, String> values = new java.util.HashMap<CSNode, String>();
            for (CSNode n : nodes) {
                String v = CSConstraint.valueOf(n, key.name, CSInfoType.STANDARD);
                values.put(n, v == null ? "" : v);
            }
            Collections.sort(nodes, (a, b) -> key.ascending ? values.get(a).compareTo(values.get(b)) : values.get(b).compareTo(values.get(a)));
        }
    }

    public String toString() {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("query");
        Element where = root.addElement("where");
        if (constraint != null) {
            constraint.write(where);
        }
        for (CSOrderAttribute a : order) {
            root.addElement("order").addAttribute("attribute", a.name).addAttribute("ascending", Boolean.toString(a.ascending));
        }
        return root.asXML();
    }
}
