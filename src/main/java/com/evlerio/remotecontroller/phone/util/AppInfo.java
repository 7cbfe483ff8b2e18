package com.evlerio.remotecontroller.phone.util;

import android.accounts.Account;
import android.content.Context;

/**
 * Who the phone app is: the signed-in user, the phone's device id and the app id.
 */
public class AppInfo {
    /** The app id of the phone assistant (MilinkActivity's default identity uses the same). */
    public static final int APP_ID = 300;

    public static String getUserId(Context context) {
        Account account = AccountHelper.getAccount(context);
        return account != null ? account.name : "";
    }

    public static String getDeviceId(Context context) {
        return DeviceHelper.getDeviceId2(context);
    }

    public static int getAppId(Context context) {
        return APP_ID;
    }
}
