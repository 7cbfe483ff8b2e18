/*
 * Maps device names to display names for one model: entries pair a name prefix with a display
 * name, are checked in insertion order, and a default name is used when none matches.
 */
package com.evlerio.remotecontroller.phone.connection;

import com.evlerio.airkan.common.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DeviceBrand {

    private List<DeviceInfo> entries;
    private String model;
    private String defaultName;

    public DeviceBrand(String model, String defaultName) {
        this.model = null;
        this.defaultName = null;
        this.entries = new ArrayList<>();
        this.model = model;
        this.defaultName = defaultName;
        this.entries.clear();
    }

    public String getModel() {
        return this.model;
    }

    /**
     * Entries are appended, so for overlapping prefixes the one added first wins.
     */
    public void addEntry(String dmModel, String dmName) {
        DeviceInfo info = new DeviceInfo();
        info.label = dmModel;
        info.value = dmName;
        this.entries.add(info);
    }

    /**
     * Returns the first entry whose label is a prefix of deviceName, else defaultName; for example
     * with entries AB to Alpha and A to Other, the name AB-7 gives Alpha and AC-1 gives Other.
     */
    public String findDisplayName(String deviceName) {
        Iterator<DeviceInfo> iterator = this.entries.iterator();

        DeviceInfo entry;
        do {
            if(!iterator.hasNext()) {
                return this.defaultName;
            }

            entry = iterator.next();
            Logger.debug("DeviceBrand", "dm modle:" + entry.label + " dm disp: " + entry.value);
        } while(!deviceName.startsWith(entry.label));

        Logger.debug("DeviceBrand", "device name:" + entry.value);
        return entry.value;
    }
}
