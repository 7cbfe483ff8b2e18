/*
 * Passes TV-side notifications to registered in-app listeners. Bullet on/off goes to
 * OnBulletStatusChangeListener, while video and TV status updates become JSONObjects handed to
 * OnPosterChangeListener. The short overloads pass a null version and delegate to the full ones.
 * Listener lists keep registration order without duplicates, and each dispatch walks them
 * synchronously on the caller's thread, skipping null entries.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.udt;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UDTClientListener {
    private static final String TAG = "UDTClientListener";

    public interface OnBulletStatusChangeListener {
        public void onBulletStatusChanged(boolean active);
    }

    private List<OnBulletStatusChangeListener> mBulletListeners = new ArrayList<OnBulletStatusChangeListener>();

    public interface OnPosterChangeListener {
        public void OnPosterChanged(int version, JSONObject obj);

        public void OnTVStatusChanged(JSONObject obj, int detail);
    }

    private List<OnPosterChangeListener> mPosterListeners = new ArrayList<OnPosterChangeListener>();

    public void bulletStatusChange(Long clientId, Boolean isOn) {
        bulletStatusChange(clientId, isOn, null);
    }

    public void videoStatusChange(Long clientId, Boolean isStart, String mediaId) {
        videoStatusChange(clientId, isStart, mediaId, null);
    }

    public void videoStatusChange2(Long clientId, Boolean isStart, String status) {
        videoStatusChange2(clientId, isStart, status, null);
    }

    public void tvStatusChanged(Long clientId, String originMsg, String version) {
        Log.i(TAG, "tvStatusChanged called: " + originMsg);
        Log.i(TAG, "get the lastStatus here2");
        try {
            JSONObject status = null;
            // An empty or null message leaves status null, so no listener is called; malformed
            // JSON is caught and also notifies no one.
            if (! TextUtils.isEmpty(originMsg)) {
                status = new JSONObject(originMsg);
            }

            for (OnPosterChangeListener listener : mPosterListeners) {
                if (listener != null && status != null) {
                    Log.i(TAG, "get the saved status1: " + RemoteAccessUtils.describeStatus(status));
                    // Detail 1 is passed for every TV status update sent from this method.
                    listener.OnTVStatusChanged(status, 1);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void bulletStatusChange(Long clientId, Boolean isOn, String version) {
        for (OnBulletStatusChangeListener listener : mBulletListeners) {
            if (listener != null) {
                listener.onBulletStatusChanged(isOn);
            }
        }
    }

    public void videoStatusChange(Long clientId, Boolean isStart, String mediaId, String version) {
        // Version gating reads the third ':'-separated field as an integer, and a value above 1
        // drops the event. For example, "a:b:2" returns early, while "a:b:1", "a:b:x" (parse error
        // swallowed) and "a:b" all dispatch; a null version always dispatches.
        if (version != null) {
            String[] tmp = version.split(":");
            if (tmp.length >= 3) {
                try {
                    int ver = Integer.valueOf(tmp[2]);
                    // limit request version
                    if (ver > 1) {
                        Log.d(TAG, "videoStatusChange request ver(" + ver + ") return");
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }

        Log.d(TAG, "videoStatusChange called");
        try {
            JSONObject o = new JSONObject();
            o.put("isstart", isStart);
            // A null mediaId removes the key rather than storing null, following JSONObject.put
            // semantics.
            o.put("mediaId", mediaId);
            for (OnPosterChangeListener listener : mPosterListeners) {
                if (listener != null) {
                    listener.OnPosterChanged(0, o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void videoStatusChange2(Long clientId, Boolean isStart, String status, String version) {
        Log.d(TAG, "videoStatusChange2 called");
        try {
            JSONObject o = new JSONObject();
            // The status JSON becomes the base of the payload and isstart is added or overwritten.
            // Invalid JSON throws before the loop, so no one is notified, and the version is not
            // checked on this path.
            if (! TextUtils.isEmpty(status)) {
                o = new JSONObject(status);
            }
            o.put("isstart", isStart);
            for (OnPosterChangeListener listener : mPosterListeners) {
                if (listener != null) {
                    listener.OnPosterChanged(0, o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void registerBulletChangerListener(OnBulletStatusChangeListener listener) {
        Log.i(TAG, "registerBulletChangerListener called");
        // contains uses equals, so registering the same listener twice keeps a single entry.
        if (! mBulletListeners.contains(listener)) {
            mBulletListeners.add(listener);
        }
    }

    public void unRegisterBulletChangerListener(OnBulletStatusChangeListener listener) {
        Log.i(TAG, "unRegisterBulletChangerListener called");
        // Removes the first equal entry; unknown listeners are ignored.
        if (mBulletListeners.contains(listener)) {
            mBulletListeners.remove(listener);
        }
    }

    public void registerPosterChangeListener(OnPosterChangeListener listener) {
        Log.i(TAG, "registerPosterChangeListener called");
        if (! mPosterListeners.contains(listener)) {
            mPosterListeners.add(listener);
        }
    }

    public void unRegisterPosterChangeListener(OnPosterChangeListener listener) {
        Log.i(TAG, "unRegisterPosterChangeListener called");
        if (mPosterListeners.contains(listener)) {
            mPosterListeners.remove(listener);
        }
    }

}
