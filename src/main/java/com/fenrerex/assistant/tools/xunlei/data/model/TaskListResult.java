package com.fenrerex.assistant.tools.xunlei.data.model;

import java.util.List;

/** A page of the user's offline tasks (or of a BT task's files), and how many there are. */
public class TaskListResult {
    private final int total;
    private final List<TaskInfo> taskList;

    public TaskListResult(int total, List<TaskInfo> taskList) {
        this.total = total;
        this.taskList = taskList;
    }

    public int getTotal() {
        return total;
    }

    public List<TaskInfo> getTaskList() {
        return taskList;
    }
}
