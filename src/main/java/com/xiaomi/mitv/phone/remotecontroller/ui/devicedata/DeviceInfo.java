/*
 * Plain mutable holder for one device's name, IP address, port, MAC, device id, version, poster,
 * count and two strings named fg and fgc. It exposes only setters, so nothing in this class reads
 * the values back; unset int fields stay 0 and unset strings stay null.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui.devicedata;

public class DeviceInfo {
    private String name;
    private String ip;
    private int port;
    private String mac;
    private String deviceId;
    private String version;
    private String poster;
    private int count;
    private String fg;
    private String fgc;

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setFg(String fg) {
        this.fg = fg;
    }

    public void setFgc(String fgc) {
        this.fgc = fgc;
    }
}
