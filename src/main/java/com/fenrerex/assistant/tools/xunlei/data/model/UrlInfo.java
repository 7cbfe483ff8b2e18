package com.fenrerex.assistant.tools.xunlei.data.model;

/** What the download service reads from a URL for a device: its name, size and ids. */
public class UrlInfo {
    public String pid;
    public String mc;
    public String name;
    public long fileSize;

    public UrlInfo(String pid, String mc, String name, long fileSize) {
        this.pid = pid;
        this.mc = mc;
        this.name = name;
        this.fileSize = fileSize;
    }
}
