package com.evlerio.airkan.protocol;

/** The id of the last photo control request sent for each code, as PlayCtrlIdList does for play control. */
public class PhotoCtrlIdList {

    private static int[] ids = new int[32];

    public static synchronized void setId(byte code, int id) {
        if (code > 0 && code < ids.length) {
            ids[code] = id;
        }
    }

    // returns the code of the request with this id, or -1 if absent
    public static synchronized byte findIndex(int id) {
        for (int code = 1; code < ids.length; code++) {
            if (ids[code] == id) {
                return (byte) code;
            }
        }
        return -1;
    }
}
