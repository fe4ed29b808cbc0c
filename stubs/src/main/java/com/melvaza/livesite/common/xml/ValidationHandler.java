// Stand-in for the host's site runtime API (not the real product): the errors a validation found.
package com.melvaza.livesite.common.xml;

import java.util.ArrayList;
import java.util.List;

public class ValidationHandler {
    private final List errors = new ArrayList();

    public List getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }
}
