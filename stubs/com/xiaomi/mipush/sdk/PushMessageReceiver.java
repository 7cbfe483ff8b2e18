/* Stand-in for the push SDK's receiver base (com.xiaomi.mipush.sdk, not served). The push
 * stand-in (MiPushClient) delivers through the broadcast actions of the real SDK:
 * com.xiaomi.mipush.RECEIVE_MESSAGE (extras "content", "topic") and com.xiaomi.mipush.ERROR for
 * a command result (extras "command", "arguments", "code", "reason"). */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.xiaomi.mipush.ERROR".equals(intent.getAction())) {
            ArrayList<String> args = intent.getStringArrayListExtra("arguments");
            onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra("command"), args,
                    intent.getLongExtra("code", 0L), intent.getStringExtra("reason")));
        } else {
            onReceiveMessage(context, new MiPushMessage(intent.getStringExtra("content"),
                    intent.getStringExtra("topic")));
        }
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
