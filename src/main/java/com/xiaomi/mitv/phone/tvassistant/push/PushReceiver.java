/*
 * MiPush receiver that hands each regular message to a new MessageHandler, which does the parsing
 * and the activity launch. A successful register notifies PushTopicManager through onServiceReady,
 * and every other command result is only logged. Pass-through, notification-clicked and
 * notification-arrived callbacks defer to the SDK base class.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mitv.assistantcommon.login.LogUtil2;

import java.util.List;
import java.util.Locale;

public class PushReceiver extends PushMessageReceiver {
    private static String TAG = "PushReceiver";


    public PushReceiver() {
        super();
    }

    @Override
    public void onReceiveMessage(Context context, com.xiaomi.mipush.sdk.MiPushMessage message) {
        // Returns before any logging, since message.toString() and the MessageHandler constructor
        // need both values.
        if (message == null || context == null) {
            return;
        }
        Log.i(TAG, "onReceiveMessage is called. " + message.toString());
        String text = message.getContent();
        String topic = message.getTopic();
        Log.i(TAG, "topic: " + topic);

        // A fresh handler for each message; it keeps only the application context, so nothing
        // carries over between messages.
        MessageHandler handler = new MessageHandler(context);
        handler.handlePushMessage(topic, text);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, com.xiaomi.mipush.sdk.MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, com.xiaomi.mipush.sdk.MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, com.xiaomi.mipush.sdk.MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onCommandResult(Context context, com.xiaomi.mipush.sdk.MiPushCommandMessage message) {
        // A null message returns silently; context is used only on the register-success path.
        if (message == null) {
            return;
        }

        Log.i(TAG, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Missing arguments become null and appear as "null" in the log text.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // A result code of 0 means success.
            if (message.getResultCode() == 0L) {
                LogUtil2.logDebug(TAG, "Register push success.");
                // Successful registration is the only result here that leads to more than a log
                // line.
                PushTopicManager.getInstance(context).onServiceReady();
            } else {
                LogUtil2.logDebug(TAG, "Register push fail");
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                LogUtil2.logDebug(TAG, "Set alias success.");
            } else {
                LogUtil2.logDebug(TAG, "Set alias fail.");
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                LogUtil2.logDebug(TAG, "Unset alias success");
            } else {
                LogUtil2.logDebug(TAG, "Unset alias fail.");
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                LogUtil2.logDebug(TAG, "Subscribe topic : " + cmdArg1);
            } else {
                LogUtil2.logDebug(TAG, "Subscribe topic fail. " + message.getReason());
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                LogUtil2.logDebug(TAG, "Unsubscribe topic : " + cmdArg1);
            } else {
                LogUtil2.logDebug(TAG, "Unsubscribe topic fail. " + message.getReason());
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                // Locale.US keeps the formatting independent of the device locale; the positional
                // specifiers place the start and end arguments.
                LogUtil2.logDebug(TAG, String.format(Locale.US, "Set accept time %1$s - %2$s success : ", cmdArg1, cmdArg2));
            } else {
                LogUtil2.logDebug(TAG, "Set accept time fail. " + message.getReason());
            }
        } else {
            // Covers any command string not matched above.
            LogUtil2.logDebug(TAG, "unknown command. " + message.getReason());
        }
    }


}
