package com.fenrerex.assistant.video.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;

/**
 * State the video screens ask before loading: the catalogue variant of the connected TV and the network.
 */
public class VideoUIUtils {

    /** The catalogue variant (ott) the lists are asked for: the connected TV's operator, 0 without a TV. */
    public static int getOttType(Context context) {
        AssistantDelegate delegate = AssistantDelegate.getExistingInstance();
        ParcelDeviceData device = delegate == null ? null : delegate.getDeviceData();
        return device == null ? 0 : device.operator;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
