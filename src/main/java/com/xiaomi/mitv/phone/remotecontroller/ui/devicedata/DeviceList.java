/*
 * Pairs an array of DeviceInfo with an array of DeviceStatus; the devices array can only be set,
 * while the statuses array can be both set and read.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui.devicedata;

public class DeviceList {
    private DeviceInfo[] devices;
    private DeviceStatus[] statuses;

    public void setDevices(DeviceInfo[] devices) {
        this.devices = devices;
    }

    public DeviceStatus[] getStatuses() {
        return statuses;
    }

    public void setStatuses(DeviceStatus[] statuses) {
        this.statuses = statuses;
    }
}
