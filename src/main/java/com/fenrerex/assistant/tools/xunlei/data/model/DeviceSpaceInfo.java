package com.fenrerex.assistant.tools.xunlei.data.model;

/** A device's storage: where it saves by default. */
public class DeviceSpaceInfo {
    private final String defaultPath;

    public DeviceSpaceInfo(String defaultPath) {
        this.defaultPath = defaultPath;
    }

    public String getDefaultPath() {
        return defaultPath;
    }
}
