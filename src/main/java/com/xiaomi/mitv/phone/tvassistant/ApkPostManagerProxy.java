/*
 * Sends app install requests to one of two upload managers, chosen by a version number that must
 * be set through setVersion before postApk, getApps or getProgress do anything. The version starts
 * at -1, so until then isConnected is false, postApk drops the request, getApps returns a new
 * empty list and getProgress returns 0. Listener registration goes to both managers at once,
 * whatever the version.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.util.Log;

import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.util.ArrayList;

public class ApkPostManagerProxy {
    private static final String TAG = ApkPostManagerProxy.class.getCanonicalName();
    private static ApkPostManagerProxy instance;

    /**
     * Holds -1 until setVersion is called, and is compared against both thresholds in each routing
     * method.
     */
    private long version;
    public static long MIN_VERSION_V1 = 0x01000111;
    public static long MIN_VERSION_V2 = 0x01000115;

    private ApkPostManagerProxy() {
        Log.d(TAG, "ApkPostManagerProxy create");
        version = -1;
    }

    public static ApkPostManagerProxy getInstance() {
        if (instance == null) {
            instance = new ApkPostManagerProxy();
        }
        return instance;
    }

    public void setVersion(long v) {
        version = v;
    }

    /**
     * Both managers get the callback, so the one the version later picks already has it without
     * re-registering.
     */
    protected void registerListener(CheckConnectingMilinkActivity activity,
            ApkPostProgressModel.ProgressCallback l) {
        ApkPostManager.getInstance().attach(activity, l);
        ApkPostManagerV1.getInstance().registerListener(activity, l);
    }

    protected void unregisterListener() {
        ApkPostManager.getInstance().detach();
        ApkPostManagerV1.getInstance().unregisterListener();
    }

    public void postApk(AppInfo.AppOverview app, String ip, String deviceId) {
        // The V2 threshold is checked first because any version at or above it also passes the V1
        // check, so the newer manager wins. A version below V1, including the initial -1, matches
        // neither branch and the request is silently dropped.
        if (version >= MIN_VERSION_V2) {
            ApkPostManager.getInstance().postApk(app, ip, deviceId);
        } else if (version >= MIN_VERSION_V1) {
            ApkPostManagerV1.getInstance().postApk(app, ip, deviceId);
        }
    }

    protected ArrayList<AppInfo.AppOverview> getApps() {
        if (version >= MIN_VERSION_V2) {
            return ApkPostManager.getInstance().getPendingApps();
        } else if (version >= MIN_VERSION_V1) {
            return ApkPostManagerV1.getInstance().getApps();
        }
        // A fresh list is returned for unsupported versions, so callers can iterate without a null
        // check.
        return new ArrayList<AppInfo.AppOverview>();
    }

    protected int getProgress() {
        if (version >= MIN_VERSION_V2) {
            return ApkPostManager.getInstance().getProgress();
        } else if (version >= MIN_VERSION_V1) {
            return ApkPostManagerV1.getInstance().getProgress();
        }
        return 0;
    }

    public boolean isConnected() {
        // True as soon as any non-negative version has been set, even one below MIN_VERSION_V1.
        return version >= 0;
    }

    public boolean isV1Supported() {
        return version >= MIN_VERSION_V1;
    }
}
