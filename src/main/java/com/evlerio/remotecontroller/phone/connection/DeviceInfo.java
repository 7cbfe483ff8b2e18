/*
 * Plain holder for a label and a value string, both null until assigned.
 */
package com.evlerio.remotecontroller.phone.connection;

class DeviceInfo {
    public String label = null;
    public String value = null;
}
