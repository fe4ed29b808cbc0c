// Stand-in for the host's site runtime API (not the real product): the progress of a background
// task: whether it finished, and the errors it met.
package com.melvaza.livesite.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultTaskStatus implements Serializable {
    private final List<String> errors = new ArrayList<String>();
    private boolean complete;

    public DefaultTaskStatus() {
    }

    public DefaultTaskStatus(DefaultTaskStatus other) {
        errors.addAll(other.errors);
        complete = other.complete;
    }

    public Collection getErrors() {
        return errors;
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public String toString() {
        return (complete ? "complete" : "running") + (errors.isEmpty() ? "" : ", errors " + errors);
    }
}
