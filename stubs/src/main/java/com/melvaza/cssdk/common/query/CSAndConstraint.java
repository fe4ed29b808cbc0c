// Stand-in for the host's content-server API (not the real product): all of the parts hold.
package com.melvaza.cssdk.common.query;

import org.dom4j.Element;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;

public class CSAndConstraint extends CSConstraint {
    private final CSConstraint[] parts;

    public CSAndConstraint(CSConstraint[] parts) {
        this.parts = parts;
    }

    public boolean matches(CSNode node) throws CSException {
        for (CSConstraint c : parts) {
            if (!c.matches(node)) {
                return false;
            }
        }
        return true;
    }

    void write(Element parent) {
        Element and = parent.addElement("and");
        for (CSConstraint c : parts) {
            c.write(and);
        }
    }
}
