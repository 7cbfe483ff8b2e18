package com.fenrerex.assistant.tools.xunlei.data.model;

/** A device bound to the user: its pid (the MAC first) and its download paths, ";" between them. */
public class DeviceItem {
    private final String pid;
    private final String name;
    private final String allPath;

    public DeviceItem(String pid, String name, String allPath) {
        this.pid = pid;
        this.name = name;
        this.allPath = allPath;
    }

    public String getPid() {
        return pid;
    }

    public String getAllPath() {
        return allPath;
    }
}
