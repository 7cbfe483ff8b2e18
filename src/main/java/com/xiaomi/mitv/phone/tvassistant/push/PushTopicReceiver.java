/*
 * Switches the app's MiPush topic subscription to match the current source: 0 selects the cntv_v3
 * topic and 1 selects gitv_v3. It runs when the connection-changed broadcast arrives. It reads the
 * last subscribed topic, any pending unsubscribe and its done flag from the "last_desire"
 * preferences. It re-sends an unconfirmed unsubscribe, drops a different previous topic, then
 * subscribes the desired one. setTopicSubscription records each request before calling
 * MiPushClient, and MyPushReceiverV3's command results mark the requests done.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;

/**
 * 配置mipush topic
 */
public class PushTopicReceiver extends BroadcastReceiver {
    private static String connectionLogTag = "ConnectionChangedReceiver";
    private static String connectionChangedAction = "com.xiaomi.mitv.phone.tvassistant.CCR";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action match ignores case; a missing "ott" extra reads as 0.
        if (connectionChangedAction.equalsIgnoreCase(intent.getAction())) {
            Bundle extras = intent.getExtras();
            subscribePushTopic(extras.getInt("ott"));
        }
    }

    /**
     * Can sleep up to two seconds on the calling thread: one second after a retried unsubscribe
     * and one after dropping a previous topic.
     */
    public void subscribePushTopic(int source) {
        Log.i(connectionLogTag, "sub push topic: " + source);
        int oldSource = MiTVAssistantApplication.getInstance().getApplicationContext()
                .getSharedPreferences("last_desire", Context.MODE_PRIVATE).getInt("operator", 0);
        // -1 means keep the saved "operator" source, which defaults to 0 when never stored.
        source = (source == -1) ? oldSource : source;
        String lastPushTopic = MiTVAssistantApplication.getInstance().getApplicationContext()
                .getSharedPreferences("last_desire", Context.MODE_PRIVATE).getString("last_push_topic", "");
        boolean subDone = MiTVAssistantApplication.getInstance().getApplicationContext()
                .getSharedPreferences("last_desire", Context.MODE_PRIVATE).getBoolean("topic_subscrib_done", false);
        String lastUnsubTopic = MiTVAssistantApplication.getInstance().getApplicationContext()
                .getSharedPreferences("last_desire", Context.MODE_PRIVATE).getString("last_unsub_topic", "");
        boolean unsubDone = MiTVAssistantApplication.getInstance().getApplicationContext()
                .getSharedPreferences("last_desire", Context.MODE_PRIVATE).getBoolean("topic_unsub_done", false);
        String desiredTopic;
        if (source == 0) {
            desiredTopic = "mitv.assist.media.cntv_v3";
        } else if (source == 1) {
            desiredTopic = "mitv.assist.media.gitv_v3";
        } else {
            return;
        }
        // Handles the case where the last subscribed topic is both the pending unsubscribe and the
        // desired topic, e.g. switching back to cntv_v3 before its unsubscribe was confirmed. The
        // pending unsubscribe is cancelled and the topic is subscribed again. Two empty topics
        // never match, because desiredTopic is never empty.
        if (lastPushTopic.equalsIgnoreCase(lastUnsubTopic) && desiredTopic.equalsIgnoreCase(lastUnsubTopic)) {
            Log.i(connectionLogTag, "sub push topic 12");
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putString("last_unsub_topic", "").commit();
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putBoolean("topic_unsub_done", true).commit();
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putBoolean("topic_subscrib_done", false).commit();
            setTopicSubscription(desiredTopic, true);
            return;
        }
        // An unsubscribe that was requested but not confirmed is re-sent, and a one-second pause
        // follows before any subscribe call.
        if (!lastUnsubTopic.isEmpty() && !unsubDone) {
            Log.i(connectionLogTag, "sub push topic 1");
            setTopicSubscription(lastUnsubTopic, false);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // With nothing pending, or the unsubscribe confirmed, the unsubscribe record is
            // cleared and marked done.
            Log.i(connectionLogTag, "sub push topic 2");
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putString("last_unsub_topic", "").commit();
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putBoolean("topic_unsub_done", true).commit();
        }
        // Same topic as last time: the subscribe is simply re-sent, e.g. source 1 with
        // last_push_topic gitv_v3.
        if (desiredTopic.equalsIgnoreCase(lastPushTopic)) {
            Log.i(connectionLogTag, "sub push topic 3");
            setTopicSubscription(desiredTopic, true);
        } else {
            Log.i(connectionLogTag, "sub push topic 5");
            // Switching topics, e.g. last cntv_v3 and source 1: cntv_v3 is unsubscribed and
            // recorded as pending, then after a one-second wait gitv_v3 is subscribed.
            if (!lastPushTopic.isEmpty()) {
                setTopicSubscription(lastPushTopic, false);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            setTopicSubscription(desiredTopic, true);
        }
    }

    /**
     * Records the request in "last_desire" and then calls MiPushClient. Subscribing overwrites
     * last_push_topic and clears its done flag; unsubscribing stores the topic as a pending
     * unsubscribe with its done flag false.
     */
    private void setTopicSubscription(String topic, boolean subscribe) {
        Log.i(connectionLogTag, "sub push topic 6: " + topic + " sub? " + subscribe);
        // An empty topic, such as an unset last topic, causes no SDK call and no preference write.
        if (topic.isEmpty()) {
            return;
        }
        if (subscribe) {
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putString("last_push_topic", topic).commit();
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putBoolean("topic_subscrib_done", false).commit();
            com.xiaomi.mipush.sdk.MiPushClient.subscribe(MiTVAssistantApplication.getInstance().getApplicationContext(),
                    topic, null);
        } else {
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putString("last_unsub_topic", topic).commit();
            MiTVAssistantApplication.getInstance().getApplicationContext()
                    .getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit().putBoolean("topic_unsub_done", false).commit();
            com.xiaomi.mipush.sdk.MiPushClient.unsubscribe(MiTVAssistantApplication.getInstance().getApplicationContext(),
                    topic, null);
        }

    }
}
