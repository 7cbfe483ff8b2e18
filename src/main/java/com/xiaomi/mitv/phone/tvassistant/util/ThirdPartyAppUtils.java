/*
 * Keeps a cached list of package names installed on the connected TV, so isInstalled can answer
 * without a round trip. init registers a connection listener and creates the Handler. Each
 * successful auth sets a retry budget and schedules a refresh one second later, which asks the TV
 * through the delegate's request manager and replaces the list with the parsed reply. Auth failure
 * empties the list. Every read and write of the list is synchronized on the list itself.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.evlerio.remotecontroller.phone.connection.RemoteControlManager.VideoEventListener;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.udt.SocialRequestManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public enum ThirdPartyAppUtils {

    /**
     * The only instance; all state below is shared by every caller.
     */
    INSTANCE;

    /**
     * Created in init and bound to the calling thread's Looper, so refreshes run on that thread.
     * init must run before scheduleRefresh.
     */
    private Handler handler;

    /**
     * Retry budget for refreshes that fail with error type 21102, reset to 2 on each successful
     * auth.
     */
    private int connectState;

    public void init(Context context) {
        Log.d("ThirdPartyAppUtils", "ThirdPartyAppUtils init");
        AssistantDelegate.getInstance(context).addCallback(connectionListener);
        handler = new Handler();
    }

    private ArrayList<String> installedPackages = new ArrayList<String>();

    /**
     * Exact string match against the last fetched list. Null or empty names are always reported as
     * not installed.
     */
    public boolean isInstalled(String pkg) {
        if (pkg == null || pkg.length() == 0) {
            return false;
        }
        Log.d("ThirdPartyAppUtils", "pkg = " + pkg);
        synchronized (installedPackages) {
            if (installedPackages.contains(pkg)) {
                Log.d("ThirdPartyAppUtils", "isInstalled true");
                return true;
            }
        }
        Log.d("ThirdPartyAppUtils", "isInstalled false");
        return false;
    }

    public void clearInstalledList() {
        synchronized (installedPackages) {
            installedPackages.clear();
        }
    }

    public void scheduleRefresh() {
        Log.d("ThirdPartyAppUtils", "refreshList");
        // Removing the pending task first means calls made within one second of each other
        // collapse into a single refresh one second after the last call.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 1000);
    }

    private Runnable refreshTask = new Runnable() {
        public void run() {
            refreshInstalledAppList();
        }
    };

    public void refreshInstalledAppList() {
        Log.d("ThirdPartyAppUtils", "refreshInstalledAppList");
        SocialRequestManager manager = AssistantDelegate.getExistingInstance().getUdtManager();
        manager.getSocialRequest().getInstalledPackages(262145).respond(
                manager.getRemoteTarget(), new Callback2() {

                    @Override
                    public void onSuccess(String rval, byte[] rbuf) {
                        // Clearing and refilling under the same lock that isInstalled takes means
                        // readers see either the old list or the complete new one. A null or empty
                        // reply leaves the list empty.
                        synchronized (installedPackages) {
                            installedPackages.clear();
                            // rval is a JSON array of objects with a "package" field
                            ArrayList<String> result = parseAppList(rval);
                            if (result != null && result.size() > 0) {
                                installedPackages.addAll(result);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errType, String errMsg) {
                        Log.d("ThirdPartyAppUtils", "onFailed = " + errMsg + ":code = " + errType);
                        // Only this error type retries. After auth the budget is 2: the first such
                        // failure drops it to 1 and reschedules, the second drops it to 0 and
                        // stops, so there is at most one retry per auth.
                        if (errType == 21102) {
                            connectState--;
                            if (connectState > 0) {
                                scheduleRefresh();
                            }
                        }
                    }
                });
    }

    private VideoEventListener connectionListener = new VideoEventListener() {

        @Override
        public void onError(String error) {
            Log.d("ThirdPartyAppUtils", "onError");
        }

        @Override
        public void onAuthSuccess() {
            Log.d("ThirdPartyAppUtils", "onConnected");
            // Each successful auth starts a fresh fetch with a new retry budget.
            connectState = 2;
            scheduleRefresh();
        }

        @Override
        public void onAuthFailure() {
            Log.d("ThirdPartyAppUtils", "onDisconnected");
            // Clearing on auth failure makes isInstalled return false until the next successful
            // refresh.
            clearInstalledList();
        }
    };

    /**
     * Returns null for null or empty input. A parse error stops the loop but keeps the names
     * already collected, so a bad element in the middle yields a partial list.
     */
    private ArrayList parseAppList(String rval) {
        Log.d("ThirdPartyAppUtils", "parseAppList");
        if (rval == null || rval.length() == 0) {
            return null;
        }

        ArrayList<String> result = new ArrayList<String>();
        Log.d("ThirdPartyAppUtils", "result = " + rval);
        JSONArray array;
        try {
            array = new JSONArray(rval);
            for (int i = 0; i < array.length(); i++) {
                // Each element is read as a string and parsed again as an object. Entries with an
                // empty "package" are skipped, while a missing key throws and ends the loop.
                String object = array.getString(i);
                JSONObject json = new JSONObject(object);
                String packageName = json.getString("package");
                if (packageName != null && packageName.length() > 0) {
                    result.add(packageName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
