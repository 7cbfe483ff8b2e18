/*
 * Record of one download task, filled entirely by the constructor and with no setters, so a
 * changed task needs a new instance. Name, id, size, the three URLs, commit time and type have
 * getters. The cookie, other times, progress, speed, status and attribute are exposed only through
 * toString.
 */
package com.fenrerex.assistant.tools.xunlei.data.model;

public class TaskInfo {

    private String taskName; // 任务名
    private String taskId; // 任务ID
    private long fileSize; // 文件的大小
    private String downUrl;
    private String lixianUrl;
    private String shortLixianUrl;
    private String lixianCookie; // 配合离线url使用的cookie
    private long doneTime;
    private long downloadTime;
    private long startTime;
    private long commitTime;
    private long downloadProgress;
    private long downloadSpeed; // 下载速度
    private int taskStatus; // 任务状态
    private int fileAttribute;
    private int taskType; // 任务类型

    /**
     * All sixteen values are positional, and the parameter order differs from the field order:
     * taskStatus comes before downloadSpeed, and two int values swapped there still compile.
     * Parameter totalSize becomes fileSize and dcdnUrl becomes downUrl.
     */
    public TaskInfo(String taskName, String taskId, long totalSize,
                    String dcdnUrl, String lixianUrl, String shortLixianUrl,
                    String lixianCookie, long doneTime, long downloadTime, long startTime, long commitTime,
                    long downloadProgress, int taskStatus, long downloadSpeed, int fileAttribute, int taskType) {
        this.taskName = taskName;
        this.taskId = taskId;
        this.fileSize = totalSize;
        this.downUrl = dcdnUrl;
        this.lixianUrl = lixianUrl;
        this.lixianCookie = lixianCookie;
        this.shortLixianUrl = shortLixianUrl;
        this.doneTime = doneTime;
        this.downloadTime = downloadTime;
        this.startTime = startTime;
        this.commitTime = commitTime;
        this.downloadProgress = downloadProgress;
        this.taskStatus = taskStatus;
        this.downloadSpeed = downloadSpeed;
        this.fileAttribute = fileAttribute;
        this.taskType = taskType;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getTaskId() {
        return taskId;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getDownUrl() {
        return downUrl;
    }

    public String getLixianUrl() {
        return lixianUrl;
    }

    public String getShortLixianUrl() {
        return shortLixianUrl;
    }

    public long getCommitTime() {
        return commitTime;
    }

    public int getTaskType() {
        return taskType;
    }


    /**
     * Prints every field, including those without getters, so it is the only way to inspect them.
     */
    @Override
    public String toString() {
        return "XLTaskInfo [taskName=" + taskName + ", taskId=" + taskId
                + ", downUrl=" + downUrl + ", lixianUrl=" + lixianUrl
                + ", shortLixianUrl=" + shortLixianUrl + ", lixianCookie="
                + lixianCookie + ", fileSize=" + fileSize + ", doneTime="
                + doneTime + ", downloadTime=" + downloadTime
                + ", startTime=" + startTime + ", commitTime=" + commitTime
                + ", downloadProgress=" + downloadProgress
                + ", downloadSpeed=" + downloadSpeed + ", taskStatus="
                + taskStatus + ", fileAttribute=" + fileAttribute
                + ", taskType=" + taskType + "]";
    }
}
