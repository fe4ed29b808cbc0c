// Stand-in for the host's content-server API (not the real product): an attribute equals, or differs from, a value. An absent attribute satisfies neither.
package com.melvaza.cssdk.common.query;

import org.dom4j.Element;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;

public class CSComparisonConstraint extends CSConstraint {
    private final String attribute;
    private final CSInfoType infoType;
    private final CSOperator operator;
    private final String value;

    public CSComparisonConstraint(String attribute, CSInfoType infoType, CSDataType dataType, Object unused,
            CSAttributeCase attributeCase, CSOperator operator, String value) {
        this.attribute = attribute;
        this.infoType = infoType == null ? CSInfoType.STANDARD : infoType;
        this.operator = operator;
        this.value = value;
    }

    public boolean matches(CSNode node) throws CSException {
        String actual = valueOf(node, attribute, infoType);
        return actual != null && (operator == CSOperator.EQUALS) == actual.equals(value);
    }

    void write(Element parent) {
        parent.addElement("compare").addAttribute("attribute", attribute).addAttribute("info", infoType.name())
                .addAttribute("operator", operator.name()).addAttribute("value", value);
    }
}
