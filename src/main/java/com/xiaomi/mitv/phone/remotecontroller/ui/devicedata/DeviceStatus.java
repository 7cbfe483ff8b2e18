/*
 * Bean for one status entry, built on AppBase, that carries a timestamp, an integer type, a label
 * and a numeric id, each with a getter and a setter and no validation of any value.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui.devicedata;

import com.xiaomi.mitv.socialtv.common.net.app.model.AppBase;

public class DeviceStatus extends AppBase {
    private long timestamp;
    private int type;
    private String label;
    private long id;

    public DeviceStatus() {
        // A fresh instance reports a null label until setLabel is called; timestamp, type and id
        // start at 0.
        label = null;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
