package com.xiaomi.mitv.assistantcommon.login;

import android.util.Log;

/**
 * 登录与推送模块的日志。
 */
public class LogUtil2 {

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
