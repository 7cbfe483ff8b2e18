package com.fenrerex.assistant.video.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;

/**
 * State the video screens ask before loading: the catalogue variant of the connected TV and the network.
 */
public class VideoUIUtils {

    /** The catalogue variant (ott) the lists are asked for: 1 with a TV connected, 0 without. */
    public static int getOttType(Context context) {
        AssistantDelegate delegate = AssistantDelegate.getExistingInstance();
        return delegate != null && delegate.getDeviceData() != null ? 1 : 0;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
