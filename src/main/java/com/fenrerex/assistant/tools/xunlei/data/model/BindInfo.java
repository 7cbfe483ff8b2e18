package com.fenrerex.assistant.tools.xunlei.data.model;

/** What the TV's downloader says of itself: bound or not, to which user, a disk, its activation code. */
public class BindInfo {
    private final boolean bound;
    private final String userId;
    private final boolean disk;
    private final String deviceCode;

    public BindInfo(boolean bound, String userId, boolean disk, String deviceCode) {
        this.bound = bound;
        this.userId = userId;
        this.disk = disk;
        this.deviceCode = deviceCode;
    }

    public boolean isBound() {
        return bound;
    }

    public String getUserId() {
        return userId;
    }

    public boolean hasDisk() {
        return disk;
    }

    public String getDeviceCode() {
        return deviceCode;
    }
}
