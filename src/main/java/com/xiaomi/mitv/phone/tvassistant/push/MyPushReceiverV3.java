/*
 * Receives MiPush callbacks and forwards them as Handler messages to the application's
 * PushMessageHandler. Code 1 means a successful register, 2 carries a message payload, and 3
 * covers other command results. On register the handler runs a one-time unsubscribe of older
 * topics, then broadcasts a connection change with ott -1. For payloads it applies the version-3
 * check, the preCall gate and the show-0 activity launch, building the intent with
 * PushIntentBuilder. Subscribe and unsubscribe results update the "last_desire" preferences that
 * PushTopicReceiver reads to pick its next step.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

/**
 * 接收mipush的消息
 */
@SuppressLint("NewApi")
public class MyPushReceiverV3 extends PushMessageReceiver {
    private static String logTag = "MiTVAssistantPushReceiver";
    private static String connectionChangedAction = "com.xiaomi.mitv.phone.tvassistant.CCR";
    public static String pushAlarmAction = "com.xiaomi.mitv.phone.tvassistant.PUSH_ALARM";
    /**
     * Static state shared by the receiver and the handler: written in onReceiveMessage and read
     * later in startPushActivity as the "ott" extra.
     */
    private static int ottSource = 0;

    private static int supportedVersion = 3;
    private static int showFlagActivity = 0;
    private static int gitvOttValue = 1;

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        Log.i(logTag, "onReceiveMessage is called. " + message.toString());
        String text = message.getContent();
        String topic = message.getTopic();
        Log.i(logTag, "currentTopic: " + topic);
        // A null topic bypasses the filter. A non-null topic other than the two listed drops the
        // message. Matching ignores case.
        if(topic != null) {
            if("mitv.assist.media.cntv_v3".equalsIgnoreCase(topic)) {
                ottSource = 0;
            } else if("mitv.assist.media.gitv_v3".equalsIgnoreCase(topic)){
                ottSource = 1;
            }else {
                Log.w(logTag, "illegal topic");
                return;
            }
        }
        ottSource = 1;
        // The raw content goes out as obj with what 2, so JSON parsing and dispatch happen on the
        // handler's thread, not in this callback.
        Message msg = Message.obtain();
        msg.obj = text;
        Log.e(logTag, text);
        msg.what = 2;
        MiTVAssistantApplication.getPushReceiver().sendMessage(msg);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.i(logTag, "onCommandResult is called. " + message.toString());
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // A null or short argument list leaves the missing arguments null, and they are formatted
        // as such into the string resources below.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        String log;
        // Only a successful register changes the code to 1. Every other outcome is sent as 3,
        // which handleMessage does not act on.
        int msgCode = 3;
        if ("register".equals(command)) {
            // Result code 0 means success for every command checked here.
            if (message.getResultCode() == 0L) {
                log = "Register push success.";
                msgCode = 1;
            } else {
                log = context.getString(R.string.register_fail);
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.set_alias_success, cmdArg1);
            } else {
                log = context.getString(R.string.set_alias_fail, message.getReason());
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.unset_alias_success, cmdArg1);
            } else {
                log = context.getString(R.string.unset_alias_fail, message.getReason());
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.subscribe_topic_success, cmdArg1);
                // When the confirmed topic matches the last requested one (ignoring case), the
                // subscription is marked done. A result for any other topic leaves the flag as it
                // is.
                String lastPushTopic = context.getSharedPreferences("last_desire", Context.MODE_PRIVATE)
                        .getString("last_push_topic", "");
                if(cmdArg1 != null && cmdArg1.equalsIgnoreCase(lastPushTopic)) {
                    context.getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
                            .putBoolean("topic_subscrib_done", true).commit();
                }
            } else {
                log = context.getString(R.string.subscribe_topic_fail, message.getReason());
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.unsubscribe_topic_success, cmdArg1);
                String lastUnsubTopic = context.getSharedPreferences("last_desire", Context.MODE_PRIVATE)
                        .getString("last_unsub_topic", "");
                // On a matching unsubscribe, the request is marked done and the pending topic is
                // cleared, so PushTopicReceiver will not re-send it.
                if(cmdArg1 != null && cmdArg1.equalsIgnoreCase(lastUnsubTopic)) {
                    context.getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
                            .putBoolean("topic_unsub_done", true).commit();
                    context.getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
                            .putString("last_unsub_topic", "").commit();
                }
            } else {
                log = context.getString(R.string.unsubscribe_topic_fail, message.getReason());
            }
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = context.getString(R.string.set_accept_time_success, cmdArg1, cmdArg2);
            } else {
                log = context.getString(R.string.set_accept_time_fail, message.getReason());
            }
        } else {
            // Unrecognized commands log only the SDK's reason text.
            log = message.getReason();
        }
        Log.i(logTag, "received push command: " + log);
        Message msg = Message.obtain();
        msg.obj = log;
        msg.what = msgCode;
        MiTVAssistantApplication.getPushReceiver().sendMessage(msg);
    }

    /**
     * Handles the codes sent by the receiver on the Looper it was created with; context is used
     * for the broadcast and for statistics.
     */
    public static class PushMessageHandler extends Handler {

        private int retryCount = 0;
        private Context context;
        public PushMessageHandler(Context context) {
            this.context = context;
        }


        @Override
        public void handleMessage(Message msg) {
            String text = (String) msg.obj;
            if (msg.what == 1) {
                Log.i(logTag, "push client register ok");
                // unsubOldTopic can sleep for 1.4 seconds on this handler's thread before the
                // broadcast below goes out.
                unsubOldTopic();
                Intent intent = new Intent(connectionChangedAction);
                // -1 tells PushTopicReceiver to reuse the saved "operator" source instead of
                // switching.
                intent.putExtra("ott", -1);
                context.sendBroadcast(intent);
            }else if (msg.what == 2) {
                Log.i(logTag, "received msg:" + text);
                AssistantStatistics.getInstance(context.getApplicationContext()).reportReceivedPush(AssistantStatistics.Result.SUCC, null);
                try {
                    JSONObject json = new JSONObject(text);
                    // A missing version reads as 0 and is skipped.
                    int version = json.optInt("version");
                    if(version != supportedVersion) {
                        Log.i(logTag, "skip not support msg, version: " + version);
                        return;
                    }
                    int show = json.optInt("show");
                    if(version == supportedVersion) {
                        dispatchMessage(text, json, show);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Searches PushIntentBuilder's declared methods and invokes the first one whose name
         * matches, whatever its parameters, on a fresh instance from its no-argument constructor.
         * Failing to create the instance, a wrong argument type or an exception from the method
         * returns false. No match also returns false, and an empty or missing "preCall" returns
         * true.
         */
        public boolean checkPreCall(JSONObject json) {
            String preCall = json.optString("preCall");
            if(preCall.isEmpty()) {
                Log.i(logTag, "no precall");
                return true;
            }
            for (Method m : PushIntentBuilder.class.getDeclaredMethods()) {
                if (preCall.equals(m.getName())) {
                    String args = json.optString("args");
                    try {
                        PushIntentBuilder stub = PushIntentBuilder.class.newInstance();
                        return (Boolean) m.invoke(stub, args);
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                        return false;
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        return false;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        return false;
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            return false;
        }

        private void dispatchMessage(String text, JSONObject json, int show) {
            // Only null is rejected here; an empty text would already have failed JSON parsing in
            // handleMessage.
            if((text == null)||(json == null)) {
                return;
            }
            if(!checkPreCall(json)) {
                Log.i(logTag, "preCall check failed");
                return;
            }
            if(show == showFlagActivity) {
                startPushActivity(text, json);
            }
        }

        /**
         * The ott extra is the static ottSource as it stands when this runs, which is after the
         * receiver last wrote it.
         */
        private void startPushActivity(String text, JSONObject json) {
            Intent intent = PushIntentBuilder.parseIntent(text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("src", "push");
            intent.putExtra("ott", ottSource);
            intent.setPackage("com.xiaomi.mitv.phone.tvassistant");
            // Started from the application context, which is why NEW_TASK is added above.
            MiTVAssistantApplication.getInstance().getApplicationContext().startActivity(intent);
        }
    }



    /**
     * One-time cleanup guarded by "unsubflag". It resets the topic state in "last_desire", then
     * unsubscribes four older topics with pauses between the calls. The flag is set only at the
     * end, so an exception partway through lets the cleanup run again on the next register.
     */
    private static void unsubOldTopic() {
        if(MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE)
                .getBoolean("unsubflag", false)) {
            return;
        }
        Log.i(logTag, "enter unsubOldTopic");
        // With last_push_topic and last_unsub_topic empty and topic_unsub_done true,
        // PushTopicReceiver skips both its retry and its previous-topic unsubscribe, and only
        // subscribes the desired topic.
        MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
                .putString("last_push_topic", "").commit();
        MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
                .putBoolean("topic_subscrib_done", false).commit();
        MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
                .putString("last_unsub_topic", "").commit();
        MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
                .putBoolean("topic_unsub_done", true).commit();
        MiPushClient.unsubscribe(MiTVAssistantApplication.getInstance().getApplicationContext(),
                "mitv.assist.media.cntv_new", null);
        try {
            // These pauses block the calling handler thread: 1000 ms after the first call, then
            // 200 ms after each of the next two.
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        MiPushClient.unsubscribe(MiTVAssistantApplication.getInstance().getApplicationContext(),
                "mitv.assist.media.gitv_new",null);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        MiPushClient.unsubscribe(MiTVAssistantApplication.getInstance().getApplicationContext(),
                "mitv.assist.media.cntv",
                null);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        MiPushClient.unsubscribe(MiTVAssistantApplication.getInstance().getApplicationContext(),
                "mitv.assist.media.gitv",
                null);
        // Recorded only after all four unsubscribe calls have been issued.
        MiTVAssistantApplication.getInstance().getApplicationContext().getSharedPreferences("last_desire", Context.MODE_PRIVATE).edit()
                .putBoolean("unsubflag", true).commit();
    }
}
