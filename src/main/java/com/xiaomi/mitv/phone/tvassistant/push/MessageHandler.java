/*
 * Parses a push message's JSON text and drops it unless its "version" is 3. It then runs an
 * optional reflective gate named by "preCall", and for a "show" of 0 opens an activity built from
 * the same text. handlePushMessage is the entry point, and dispatchMessage, checkPreCall and
 * openPushActivity follow in that order, each able to stop the chain. Exceptions thrown from
 * parsing onward are caught in handlePushMessage and only printed.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.assistantcommon.login.LogUtil2;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class MessageHandler {
    /**
     * Application context, kept so activities can be started from outside any activity; this is
     * why the intent gets FLAG_ACTIVITY_NEW_TASK.
     */
    private Context appContext;
    private static int supportedVersion = 3;
    private static int showFlagActivity = 0;
    private static int showFlagOther = 1;

    public MessageHandler(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void handlePushMessage(String topic, String text) {
        LogUtil2.logInfo("MessageHandler", "received msg:" + text);
        // Receipt is reported as a success before parsing, so malformed or skipped messages still
        // count as received.
        AssistantStatistics.getInstance(appContext).reportReceivedPush(AssistantStatistics.Result.SUCC, null);
        try {
            JSONObject json = new JSONObject(text);
            // A missing version reads as 0 and is skipped below.
            int version = json.optInt("version", 0);
            if(version != supportedVersion) {
                LogUtil2.logInfo("MessageHandler",
                        "skip not support msg, version: " + version);
                return;
            }
            // A missing "show" reads as 0, which equals showFlagActivity, so messages without it
            // open the activity.
            int show = json.optInt("show");
            if(version == supportedVersion) {
                dispatchMessage(topic, text, json, show);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dispatchMessage(String topic, String text, JSONObject json, int show) {
        if(TextUtils.isEmpty(text) || (json == null)) {
            return;
        }
        if(!checkPreCall(json)) {
            LogUtil2.logInfo("MessageHandler", "preCall check failed");
            return;
        }
        // Any other show value, such as 1, ends here with no action.
        if(show == showFlagActivity) {
            openPushActivity(topic, text);
        }
    }

    /**
     * Returns true when "preCall" is absent or empty. Otherwise it looks for a method of that name
     * declared directly on PushStub, calls it with the "args" string and returns its Boolean. No
     * match returns false, and so does any failure during the call.
     */
    public boolean checkPreCall(JSONObject json) {
        String preCall = json.optString("preCall");
        if(preCall.isEmpty()) {
            Log.i("MessageHandler", "no precall");
            return true;
        }
        for (Method m : PushStub.class.getDeclaredMethods()) {
            if (preCall.equals(m.getName())) {
                String args = json.optString("args");
                try {
                    // A null target means the matched method must be static and accept one String;
                    // a mismatch or a null result throws and is caught below as false.
                    return (Boolean) m.invoke(null, args);
                } catch (Exception e) {
                     e.printStackTrace();
                     return false;
                }
            }
        }
        return false;
    }

        private void openPushActivity(String topic, String text) {
            Intent intent = PushIntentDecoder.parseIntent(text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("src", "push");

            // Case-sensitive exact match: only the cntv_v3 topic gets ott 0, and every other
            // topic, null included, gets 1.
            if("mitv.assist.media.cntv_v3".equals(topic)) {
                intent.putExtra("ott", 0);
            } else {
                intent.putExtra("ott", 1);
            }
            intent.setPackage("com.xiaomi.mitv.phone.tvassistant");
            appContext.startActivity(intent);
        }
}
