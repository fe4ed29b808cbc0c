// Stand-in for the host's content-server API (not the real product): a workflow job with its variables.
package com.melvaza.cssdk.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import com.melvaza.cssdk.common.CSException;

public class CSWorkflow {
    private final int id;
    private final Map<String, String> variables = new LinkedHashMap<String, String>();

    public CSWorkflow(int id, Map<String, String> variables) {
        this.id = id;
        this.variables.putAll(variables);
    }

    public int getId() {
        return id;
    }

    /** Null when the job has no such variable. */
    public String getVariable(String name) throws CSException {
        return variables.get(name);
    }
}
