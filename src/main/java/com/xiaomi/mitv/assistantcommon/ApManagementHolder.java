/*
 * Lazily builds one ApManagementUtils from the application context and returns it to every caller;
 * the synchronized method means simultaneous first calls still create only one.
 */
package com.xiaomi.mitv.assistantcommon;

import android.content.Context;

import com.xiaomi.mitv.phone.tvassistant.ApManagementUtils;

public class ApManagementHolder {
    private static ApManagementUtils instance;

    public static synchronized ApManagementUtils getApManagementUtils(Context context) {
        if (instance == null) {
            instance = new ApManagementUtils(context.getApplicationContext());
        }
        return instance;
    }
}
