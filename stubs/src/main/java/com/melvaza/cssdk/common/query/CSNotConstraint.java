// Stand-in for the host's content-server API (not the real product): the part does not hold.
package com.melvaza.cssdk.common.query;

import org.dom4j.Element;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;

public class CSNotConstraint extends CSConstraint {
    private final CSConstraint part;

    public CSNotConstraint(CSConstraint part) {
        this.part = part;
    }

    public boolean matches(CSNode node) throws CSException {
        return !part.matches(node);
    }

    void write(Element parent) {
        part.write(parent.addElement("not"));
    }
}
