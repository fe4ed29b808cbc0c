// Stand-in for the host's content-server API (not the real product): a standard attribute contains a match of the pattern.
package com.melvaza.cssdk.common.query;

import java.util.regex.Pattern;

import org.dom4j.Element;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSNode;

public class CSMatchesConstraint extends CSConstraint {
    private final String attribute;
    private final String pattern;
    private final CSAttributeCase attributeCase;

    public CSMatchesConstraint(String attribute, String pattern, CSAttributeCase attributeCase) {
        this.attribute = attribute;
        this.pattern = pattern;
        this.attributeCase = attributeCase == null ? CSAttributeCase.DEFAULT : attributeCase;
    }

    public boolean matches(CSNode node) throws CSException {
        String value = valueOf(node, attribute, CSInfoType.STANDARD);
        int flags = attributeCase == CSAttributeCase.IGNORE ? Pattern.CASE_INSENSITIVE : 0;
        return value != null && Pattern.compile(pattern, flags).matcher(value).find();
    }

    void write(Element parent) {
        parent.addElement("matches").addAttribute("attribute", attribute).addAttribute("pattern", pattern)
                .addAttribute("case", attributeCase.name());
    }
}
