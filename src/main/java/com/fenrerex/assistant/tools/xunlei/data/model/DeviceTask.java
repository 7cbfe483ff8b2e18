/*
 * Holds one device's task counts and its list of task entries. Only the download and complete
 * counts and the list have getters; the other two counts and the flag are visible only through
 * toString.
 */
package com.fenrerex.assistant.tools.xunlei.data.model;

import java.util.ArrayList;

public class DeviceTask {
    private int downloadNum;
    private int completeNum;
    private int recycleNum;
    private int serverFailNum;
    private boolean async;
    private ArrayList<UrlInfo> tasks;

    public DeviceTask(int downloadNum, int completeNum, int recycleNum,
                      int serverFailNum, boolean isAync, ArrayList<UrlInfo> tasks) {
        this.downloadNum = downloadNum;
        this.completeNum = completeNum;
        this.recycleNum = recycleNum;
        this.serverFailNum = serverFailNum;
        this.async = isAync;
        // Stores the caller's list itself, so later changes to that list show through getTasks().
        // toString leaves the list out.
        this.tasks = tasks;
    }

    public int getDownloadNum() {
        return downloadNum;
    }

    public int getCompleteNum() {
        return completeNum;
    }

    public ArrayList<UrlInfo> getTasks() {
        return tasks;
    }

    public void setTasks(ArrayList<UrlInfo> tasks) {
        this.tasks = tasks;
    }

    @Override
    public String toString() {
        return "XLDeviceTask [downloadNum=" + downloadNum + ", completeNum="
                + completeNum + ", recycleNum=" + recycleNum
                + ", serverFailNum=" + serverFailNum + ", isAync="
                + async + "]";
    }
}
