package com.xiaomi.mitv.phone.remotecontroller.common.client;

import org.json.JSONObject;

/**
 * Types and text helpers of the cloud remote (RemoteAccessProvider).
 */
public class RemoteAccessUtils {

    /** Gets the described status of the remote TV. */
    public interface StatusListener {
        void onStatus(String status);
    }

    /** Gets the raw answer of the relay (the device list). */
    public interface JsonListener {
        void onResponse(JSONObject response);
    }

    /** Gets the message the TV answered to a command. */
    public interface ResultCallback {
        void onResult(String result);
    }

    /** The line shown for the status a TV reports (what it plays or shows). */
    public static String describeStatus(JSONObject json) {
        RemoteDeviceStatus status = RemoteDeviceStatus.fromJson(json);
        if (status == null) {
            return "";
        }
        String extra = status.getExtraName();
        if (extra != null && !extra.isEmpty()) {
            return "\u6b63\u5728\u64ad\u653e\uff1a" + extra;
        }
        String title = status.getTopPackageTitle();
        if (title != null && !title.isEmpty()) {
            return "\u6b63\u5728\u4f7f\u7528\uff1a" + title;
        }
        return "";
    }
}
