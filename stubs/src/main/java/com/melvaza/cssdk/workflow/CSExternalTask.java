// Stand-in for the host's content-server API (not the real product): a task that code outside
// the workflow engine completes by choosing a transition. The engine reads the transition back.
package com.melvaza.cssdk.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.melvaza.cssdk.common.CSException;
import com.melvaza.cssdk.common.CSNameValuePair;
import com.melvaza.cssdk.filesys.CSArea;

public class CSExternalTask extends CSTask {
    private final List<String> comments = new ArrayList<String>();
    private String description;
    private String transition;
    private String transitionComment;

    public CSExternalTask(int id, String name, CSWorkflow workflow, CSArea area, String[] files, Map<String, String> variables) {
        super(id, name, workflow, area, files, variables);
    }

    /** All the task's variables, in the order they were given. */
    public CSNameValuePair[] getVariables(Object unused) throws CSException {
        List<CSNameValuePair> pairs = new ArrayList<CSNameValuePair>();
        for (Map.Entry<String, String> e : variables.entrySet()) {
            pairs.add(new CSNameValuePair(e.getKey(), e.getValue()));
        }
        return pairs.toArray(new CSNameValuePair[pairs.size()]);
    }

    /** Completes the task along the named transition ("" is the default one); a null name is refused. */
    public synchronized void chooseTransition(String name, String comment) throws CSException {
        if (name == null) {
            throw new CSException("No transition named for task " + getId());
        }
        transition = name;
        transitionComment = comment;
        notifyAll();
    }

    public synchronized void addComment(String comment) throws CSException {
        comments.add(comment);
    }

    public synchronized void setDescription(String description) throws CSException {
        this.description = description;
    }

    /** The transition chosen, waiting up to the given time for one; null when none was chosen. */
    public synchronized String awaitTransition(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (transition == null && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return transition;
    }

    public synchronized String getTransition() {
        return transition;
    }

    public synchronized String getTransitionComment() {
        return transitionComment;
    }

    public synchronized List<String> getComments() {
        return new ArrayList<String>(comments);
    }

    public synchronized String getDescription() {
        return description;
    }
}
