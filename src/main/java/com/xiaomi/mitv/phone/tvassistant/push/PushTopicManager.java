/*
 * Defers push topic subscriptions until the push service is ready. Before onServiceReady,
 * subscribe only queues topics. onServiceReady sets the flag, unsubscribes the registered topics
 * not in the queue, then replays and clears the queue. The constructor queues one default topic,
 * so the first onServiceReady keeps it subscribed.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mitv.assistantcommon.login.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class PushTopicManager {
    private Context appContext;
    // Topics requested before the push service is ready.
    private List<String> pendingTopics;
    private boolean ready = false;
    /**
     * Created by the first getInstance call; later calls ignore their context argument.
     */
    public static PushTopicManager instance;

    private PushTopicManager(Context context) {
        pendingTopics = new ArrayList<>();
        appContext = context.getApplicationContext();
        subscribe("mitv.assist.message");
    }

    public static PushTopicManager getInstance(Context context) {
        if (instance == null) {
            instance = new PushTopicManager(context);
        }
        return instance;
    }

    public void subscribe(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                if (ready) {
                    MiPushClient.subscribe(appContext, str, null);
                } else {
                    pendingTopics.add(str);
                }
            }
        } catch (Exception e) {
        }
    }

    public void unsubscribe(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                // Sent at once, ready or not, unlike subscribe.
                MiPushClient.unsubscribe(appContext, str, null);
            }
        } catch (Exception e) {
        }
    }

    // Unsubscribes every registered topic that is not among the pending ones.
    private void clearStaleTopics() {
        try {
            List<String> topics = MiPushClient.getAllTopic(appContext);
            if (topics != null) {
                for (String str : topics) {
                    if (!pendingTopics.contains(str)) {
                        unsubscribe(str);
                        ThreadUtils.sleep(1000L);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public void onServiceReady() {
        // Set before the replay so that subscribe sends each topic instead of queuing it again.
        // The stale sweep runs first, so queued topics are not unsubscribed by it.
        ready = true;
        clearStaleTopics();
        if (!pendingTopics.isEmpty()) {
            for (String subscribe : pendingTopics) {
                subscribe(subscribe);
            }
            // Cleared after the loop, since removing entries while iterating the list would throw.
            pendingTopics.clear();
        }
    }
}
