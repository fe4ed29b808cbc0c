// Stand-in for the host's content-server API (not the real product): a condition on a node. A query is written as XML (CSQuery.toString) and read back by the
// directory that runs it.
package com.melvaza.cssdk.common.query;

import org.dom4j.Element;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSExtendedAttribute;
import com.melvaza.cssdk.filesys.CSNode;
import com.melvaza.cssdk.filesys.CSSimpleFile;

public abstract class CSConstraint {
    public abstract boolean matches(CSNode node) throws CSException;

    abstract void write(Element parent);

    static CSConstraint read(Element e) {
        String name = e.getName();
        if (name.equals("and")) {
            java.util.List<Element> children = e.elements();
            CSConstraint[] parts = new CSConstraint[children.size()];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = read(children.get(i));
            }
            return new CSAndConstraint(parts);
        }
        if (name.equals("not")) {
            return new CSNotConstraint(read((Element) e.elements().get(0)));
        }
        if (name.equals("matches")) {
            return new CSMatchesConstraint(e.attributeValue("attribute"), e.attributeValue("pattern"),
                    CSAttributeCase.valueOf(e.attributeValue("case")));
        }
        return new CSComparisonConstraint(e.attributeValue("attribute"), CSInfoType.valueOf(e.attributeValue("info")), null, null,
                null, CSOperator.valueOf(e.attributeValue("operator")), e.attributeValue("value"));
    }

    /** A standard attribute (name, vpath, kind), or an extended attribute of a simple file; null when absent. */
    static String valueOf(CSNode node, String attribute, CSInfoType type) throws CSException {
        if (type == CSInfoType.EXTENDED) {
            CSExtendedAttribute ea = node instanceof CSSimpleFile ? ((CSSimpleFile) node).getExtendedAttribute(attribute) : null;
            return ea == null ? null : ea.getValue();
        }
        if (attribute.equals("name")) {
            return node.getName();
        }
        if (attribute.equals("vpath")) {
            return node.getVPath().toString();
        }
        return attribute.equals("kind") ? Integer.toString(node.getKind()) : null;
    }
}
