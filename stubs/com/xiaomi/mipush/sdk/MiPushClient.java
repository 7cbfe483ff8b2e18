/* Stand-in for the push SDK's client (com.xiaomi.mipush.sdk, not served): no push server is
 * reached. Registration and topics are kept in memory; each command's result goes back to the
 * app's push receiver (when the manifest declares one) as the broadcast com.xiaomi.mipush.ERROR,
 * as the real SDK does. */
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiPushClient {
    private static String regId;
    private static final List<String> topics = new CopyOnWriteArrayList<String>();

    public static void registerPush(Context context, String appId, String appKey) {
        regId = "standin-" + appId;
        result(context, "register", regId);
    }

    public static void unregisterPush(Context context) {
        regId = null;
        topics.clear();
    }

    public static String getRegId(Context context) {
        return regId;
    }

    public static void subscribe(Context context, String topic, String category) {
        if (!topics.contains(topic)) topics.add(topic);
        result(context, "subscribe-topic", topic);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        topics.remove(topic);
        result(context, "unsubscibe-topic", topic);
    }

    public static List<String> getAllTopic(Context context) {
        return new ArrayList<String>(topics);
    }

    private static void result(Context context, String command, String arg) {
        Intent intent = new Intent("com.xiaomi.mipush.ERROR");
        intent.setPackage(context.getPackageName());
        intent.putExtra("command", command);
        intent.putStringArrayListExtra("arguments", new ArrayList<String>(Arrays.asList(arg)));
        intent.putExtra("code", 0L);
        if (!context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            context.sendBroadcast(intent);
        }
    }
}
