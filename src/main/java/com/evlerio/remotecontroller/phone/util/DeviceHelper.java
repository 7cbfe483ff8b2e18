/*
 * Holds two independent device helpers. One turns an implicit service intent into an explicit one
 * when exactly one service matches it. The other returns a device identifier, preferring the
 * telephony device id and falling back to DeviceIdGenerator when that is empty or cannot be read.
 */
package com.evlerio.remotecontroller.phone.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.xiaomi.mitv.socialtv.common.util.DeviceIdGenerator;

import java.util.List;

public class DeviceHelper {
    public static Intent resolveServiceIntent(Context context, Intent intent) {
        Intent explicitIntent = null;
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentServices(intent, 0);
        // Zero or several matches give null, so callers must handle null; the match builds a copy,
        // leaving the passed intent unchanged.
        if (resInfo != null && 1 == resInfo.size()) {
            // Make the intent explicit when exactly one service matches.
            ResolveInfo serviceInfo = resInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            explicitIntent = new Intent(intent);
            explicitIntent.setComponent(component);
        }
        return explicitIntent;
    }

    public static String getDeviceId2(Context mContext) {
        String mImeiString = null;
        try {
            TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw, e.g. SecurityException without the phone-state permission,
            // and tm is null where telephony is absent; both cases reach the fallback in the
            // catch.
            mImeiString = tm.getDeviceId();
            if (TextUtils.isEmpty(mImeiString)) {
                mImeiString = new DeviceIdGenerator(mContext).generate();
            }
        } catch (Exception e) {
            mImeiString = new DeviceIdGenerator(mContext).generate();
        }
        return mImeiString;
    }
}
