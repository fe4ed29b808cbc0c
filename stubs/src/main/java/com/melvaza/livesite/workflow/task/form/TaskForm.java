// Stand-in for the host's workflow UI API (not the real product): the form of a task shown to the user.
package com.melvaza.livesite.workflow.task.form;

import com.melvaza.cssdk.workflow.CSTask;

public class TaskForm {
    private final Integer taskId;
    private final String taskName;

    public TaskForm(CSTask task) {
        this.taskId = task.getId();
        this.taskName = task.getName();
    }

    public Integer getTaskId() { return taskId; }
    public String getTaskName() { return taskName; }
}
