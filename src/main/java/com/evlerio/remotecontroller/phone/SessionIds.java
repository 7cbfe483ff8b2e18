/*
 * Holds process-wide static session state: a clock-derived session id, plus a client id and device
 * name set by callers.
 */
package com.evlerio.remotecontroller.phone;

public class SessionIds {

    private static int sessionId = 0;
    private static String clientId = null;

    public static int generateSessionId() {
        // Keeps the current milliseconds modulo 65536, then adds one, so ids run from 1 to 65536;
        // a remainder of 65535 gives 65536.
        sessionId = (int) (System.currentTimeMillis() % 65536L % 65536L);
        sessionId += 1;
        return sessionId;
    }

    public static int getSessionId() {
        return sessionId;
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    private static String deviceName = null;

    public static String getDeviceName() {
        return deviceName;
    }

    public static void setDeviceName(String name) {
        deviceName = name;
    }
}
