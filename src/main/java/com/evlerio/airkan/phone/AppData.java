/*
 * Static, process-wide store for the current request id, host, device name and which of two
 * service kinds are enabled. serviceType names the active kind and falls back to the other one, or
 * to -1, when a kind is deactivated.
 */
package com.evlerio.airkan.phone;

import android.util.Log;

public class AppData {
    private static int requestId = 0;
    private static String host = null;
    private static String deviceName = null;
    private static int serviceType = -1;//No service
    private static boolean zeroServiceEnabled = false;
    private static boolean oneServiceEnabled = false;
    private static String pendingMessage = null;

    public static int newRequestId() {
        long tmp = System.currentTimeMillis();
        // tmp % 65536 is in 0..65535, the second modulo changes nothing, and the +1 gives an id
        // from 1 to 65536. For example, tmp = 131072 gives 0 and then 1.
        requestId = (int) ((tmp % 65536) % 65536 + 1);
        return requestId;
    }

    public static int getRequestId() {
        return requestId;
    }

    public static String getHost() {
        return host;
    }

    public static void setHost(String host_param) {
        host = host_param;
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static void setDeviceName(String dname) {
        deviceName = dname;
    }

    /**
     * Any type other than 0 or 1 is only logged and changes nothing. Setting 0 and then 1 leaves
     * both kinds enabled with serviceType 1.
     */
    public static void setServiceType(int type) {
        if (type == 0) {
            enableZero();
            serviceType = type;
        } else if (type == 1) {
            enableOne();
            serviceType = type;
        } else {
            Log.e("AppData", "setServiceType type error");
        }
    }

    public static void deactivateZero() {
        zeroServiceEnabled = false;
        // If kind 1 is still enabled it becomes active. Otherwise no service is active (-1).
        if (oneServiceEnabled) {
            serviceType = 1;
        } else {
            serviceType = -1;
        }

    }

    public static void deactivateOne() {
        oneServiceEnabled = false;
        // Falls back to kind 0 if it is still enabled, otherwise to -1.
        if (zeroServiceEnabled) {
            serviceType = 0;
        } else {
            serviceType = -1;
        }
    }

    private static void enableZero() {
        zeroServiceEnabled = true;
    }

    private static void enableOne() {
        oneServiceEnabled = true;
    }

}
