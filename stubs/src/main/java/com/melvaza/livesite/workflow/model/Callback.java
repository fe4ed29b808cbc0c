// Stand-in for the host's workflow API (not the real product): what the workflow engine is to do
// with a task once its web task is done (complete it along a transition, fail it, cancel the job),
// reached through the path of the engine's callback.
package com.melvaza.livesite.workflow.model;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Callback {
    private final String name;
    private final int taskId;
    private final String transition;
    private final String comment;

    public Callback(String name, int taskId, String transition, String comment) {
        this.name = name;
        this.taskId = taskId;
        this.transition = transition;
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return "/workflow/" + name + "?taskId=" + taskId + (transition == null ? "" : "&transition=" + transition);
    }

    public Element toElement() {
        Element e = DocumentHelper.createElement("Callback").addAttribute("Name", name)
                .addAttribute("TaskId", Integer.toString(taskId)).addAttribute("Transition", transition);
        if (comment != null) {
            e.addElement("Comment").setText(comment);
        }
        return e;
    }
}
