package com.xiaomi.mitv.phone.remotecontroller.common.client;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * The cloud remote: sends keys, plays and renames on a TV through the relay
 * (RemoteClientManager) and reports the TV's status and the account's devices.
 */
public class RemoteAccessProvider {
    private static final String TAG = "RemoteAccessProvider";
    private static RemoteAccessProvider sInstance;

    private Context appContext;
    private RemoteClientManager clientManager;
    private RemoteAccessUtils.StatusListener statusListener;
    private RemoteAccessUtils.JsonListener jsonListener;

    public static synchronized RemoteAccessProvider getInstance() {
        if (sInstance == null) {
            sInstance = new RemoteAccessProvider();
        }
        return sInstance;
    }

    public void setAppContext(Context context) {
        appContext = context.getApplicationContext();
    }

    private synchronized RemoteClientManager manager(Context context) {
        if (clientManager == null) {
            if (appContext == null) {
                setAppContext(context);
            }
            clientManager = new RemoteClientManager(appContext);
        }
        return clientManager;
    }

    public void setStatusListener(RemoteAccessUtils.StatusListener listener) {
        statusListener = listener;
    }

    public void setJsonListener(RemoteAccessUtils.JsonListener listener) {
        jsonListener = listener;
    }

    public void sendKeyEvent(Activity activity, String deviceKey, int keyCode) {
        manager(activity).getCommands().withTarget(deviceKey, activity)
                .sendKeyEventDownAndUp(keyCode, null);
    }

    public void playMedia(Activity activity, String deviceKey, String id, String name, int type,
                          int ci, int cc, String title, String url, final RemoteAccessUtils.ResultCallback callback) {
        manager(activity).getCommands().withTarget(deviceKey, activity)
                .playMedia(id, name, type, ci, cc, title, url, wrap(callback));
    }

    public void modifyDeviceName(Activity activity, String deviceKey, String name,
                                 RemoteAccessUtils.ResultCallback callback) {
        manager(activity).getCommands().withTarget(deviceKey, activity)
                .modifyDeviceName(name, wrap(callback));
    }

    /** Asks the TV for its status; the described answer goes to the status listener. */
    public void fetchRemoteStatus(Activity activity, String deviceKey) {
        manager(activity).queryStatus(activity, deviceKey, new RemoteClientManager.ResultCallback() {
            @Override
            public void onResult(int status, JSONObject data) {
                String msg = status == 0 ? message(data) : null;
                Log.i(TAG, "remote status " + status + ": " + msg);
                if (statusListener != null && msg != null) {
                    try {
                        statusListener.onStatus(RemoteAccessUtils.describeStatus(new JSONObject(msg)));
                    } catch (Exception e) {
                        Log.w(TAG, "bad status: " + msg);
                    }
                }
            }
        });
    }

    /** Lists the account's TVs on the relay; the answer goes to the json listener. */
    public void fetchInfo() {
        final Context context = appContext;
        if (context == null) {
            Log.w(TAG, "fetchInfo before setAppContext");
            return;
        }
        final RemoteClientManager manager = manager(context); // made on the caller's thread: it holds a Handler
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result = manager.queryDevice(context);
                if (jsonListener != null) {
                    jsonListener.onResponse(result);
                }
            }
        }).start();
    }

    private static RemoteClientManager.ResultCallback wrap(final RemoteAccessUtils.ResultCallback callback) {
        return new RemoteClientManager.ResultCallback() {
            @Override
            public void onResult(int status, JSONObject data) {
                if (callback != null) {
                    callback.onResult(status == 0 ? message(data) : null);
                }
            }
        };
    }

    /** The "msg" of a relay answer, whose "data" is a JSON text. */
    private static String message(JSONObject response) {
        try {
            return new JSONObject(response.getString("data")).getString("msg");
        } catch (Exception e) {
            return null;
        }
    }
}
