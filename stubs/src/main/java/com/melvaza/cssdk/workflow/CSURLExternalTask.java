// Stand-in for the host's content-server API (not the real product): what the workflow engine
// calls on a task class that it runs by name.
package com.melvaza.cssdk.workflow;

import java.util.Hashtable;

import com.melvaza.cssdk.common.CSClient;
import com.melvaza.cssdk.common.CSException;

public interface CSURLExternalTask {
    void execute(CSClient client, CSExternalTask task, Hashtable params) throws CSException;
}
