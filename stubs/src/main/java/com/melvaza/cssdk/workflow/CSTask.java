// Stand-in for the host's content-server API (not the real product): a task of a workflow job,
// with its own variables, its workarea and the files attached to it.
package com.melvaza.cssdk.workflow;

import java.util.LinkedHashMap;
import java.util.Map;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.filesys.CSArea;
import com.melvaza.cssdk.filesys.CSAreaRelativePath;

public class CSTask {
    private final int id;
    private final String name;
    private final CSWorkflow workflow;
    private final CSArea area;
    private final String[] files;
    protected final Map<String, String> variables = new LinkedHashMap<String, String>();

    public CSTask(int id, String name, CSWorkflow workflow, CSArea area, String[] files, Map<String, String> variables) {
        this.id = id;
        this.name = name;
        this.workflow = workflow;
        this.area = area;
        this.files = files;
        this.variables.putAll(variables);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public CSWorkflow getWorkflow() {
        return workflow;
    }

    /** Null when the task has no such variable. */
    public String getVariable(String name) throws CSException {
        return variables.get(name);
    }

    public CSArea getArea() throws CSException {
        return area;
    }

    /** The attached files, relative to the task's area. */
    public CSAreaRelativePath[] getFiles() throws CSException {
        CSAreaRelativePath[] paths = new CSAreaRelativePath[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = new CSAreaRelativePath(files[i]);
        }
        return paths;
    }
}
