/* Stand-in for the stats SDK's interface (obfuscated com.xiaomi.d.a.b in the SDK, not served):
 * nothing is sent anywhere; each call is logged under the tag "StatsStandIn". The overloads are
 * the SDK's initialize, setUploadPolicy, enableExceptionCatcher, recordCountEvent (with and
 * without params), recordCalculateEvent, recordStringPropertyEvent, recordPageStart and recordPageEnd. */
package com.xiaomi.d.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class b_2 {
    private static void log(String line) {
        Log.d("StatsStandIn", line);
    }

    public static void a(Context context, String appId, String appKey, String channel) {
        log("init channel=" + channel);
    }

    public static void a(int policy, long interval) {
    }

    public static void a(boolean catchExceptions) {
    }

    public static void a(String category, String key) {
        log(category + "/" + key);
    }

    public static void a(String category, String key, Map<String, String> params) {
        log(category + "/" + key + " " + params);
    }

    public static void a(String category, String key, long value) {
        log(category + "/" + key + " =" + value);
    }

    public static void a(String category, String key, String value) {
        log(category + "/" + key + " :" + value);
    }

    public static void a(Activity activity, String page) {
        log("page start " + page);
    }

    public static void a() {
        log("page end");
    }
}
