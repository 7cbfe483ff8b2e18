/*
 * Queues TV app installs by package name and runs at most three of them at once over the remote
 * request channel. installApp2 adds a request to pendingInstalls and posts a check message. The
 * main-looper handler then moves the oldest pending entry into installProgress and calls
 * startInstall, whose reply callback feeds handleInstallStatus. The finish and failure paths
 * remove the package from every map, notify its own listener and then the global ones, and post
 * another check so the next queued install can start. Progress is kept in installProgress so
 * callers can poll it through getProgress.
 */
package com.xiaomi.assistant.app.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.udt.SocialRequestManager;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.transport.common.json.IntentBuilder;
import com.xiaomi.mitv.net.udt.UdtClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 安装manager
 */
class AppInstallManager {
    /**
     * Global listeners are held weakly, so a caller that drops its listener stops getting
     * callbacks; cleared references are skipped but stay in the list until clear().
     */
    private List<WeakReference<InstallListener>> listeners = new ArrayList<WeakReference<InstallListener>>();
    /**
     * Holds the installs that have been started, keyed by package name; its size is the running
     * count compared against 3 in the handler.
     */
    private LinkedHashMap<String, ProgressInfo> installProgress = new LinkedHashMap<String, ProgressInfo>();
    /**
     * Holds requests that have not started yet; insertion order makes the iterator hand out the
     * oldest request first.
     */
    private LinkedHashMap<String, InstallInfo> pendingInstalls = new LinkedHashMap<String, InstallInfo>();
    /**
     * Holds one holder per requested package, created in installApp2 and dropped on finish or
     * failure, so addInstallListener only works in between.
     */
    private LinkedHashMap<String, ListenerHolder> listenerHolders = new LinkedHashMap<String, ListenerHolder>();

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Each check message starts at most one install; with three running nothing happens,
            // and the next finish or failure posts another check. Example: five requests post five
            // checks, the first three start installs, the last two do nothing, and each completion
            // then pulls one more from the queue.
            switch (message.what) {
                case 1:
                    Log.d("AppInstallManager", "check,total:" + pendingInstalls.size() + ",installing:" + installProgress.size());
                    if (installProgress.size() < 3) {
                        Iterator<String> iter = pendingInstalls.keySet().iterator();
                        if (iter.hasNext()) {
                            final String pkg = iter.next();
                            final InstallInfo info = pendingInstalls.get(pkg);
                            // The entry leaves the queue before it is validated, so an invalid
                            // request is dropped rather than retried.
                            iter.remove();

                            if (TextUtils.isEmpty(pkg)) {
                                Log.d("AppInstallManager", "pkg is null");
                                return;
                            }

                            if (info == null || info.type == null || info.param == null) {
                                Log.d("AppInstallManager", "params (" + info + ") is invalid for " + pkg);
                                // Reporting failure removes the listener holder and posts a fresh
                                // check, so the queue moves past a bad entry.
                                onInstallFailed(pkg, -1);
                                return;
                            }

                            Log.d("AppInstallManager", "type :" + info.type);
                            switch (info.type) {
                                case APPID:
                                    // For APPID the param is the Pair built in installApp2, with
                                    // the appId first and the caller's flag second.
                                    Pair<String, Integer> pair = (Pair<String, Integer>) info.param;
                                    // The package is registered as running before the request is
                                    // sent, so it counts toward the limit of three and getProgress
                                    // answers (0, 0) until the first progress report.
                                    installProgress.put(pkg, new ProgressInfo(0, 0));
                                    startInstall(pair.first, pkg, pair.second);
                                    break;
                            }
                        } else {
                            Log.d("AppInstallManager", "no install app");
                        }
                    }
                    break;
            }
        }
    };

    public AppInstallManager() {

    }

    /**
     * Removing queued check messages means no pending request starts after this; installs already
     * sent are not cancelled here, and a later reply for one of them finds no holder, progress
     * entry or listener.
     */
    public void clear() {
        handler.removeMessages(1);
        listeners.clear();
        pendingInstalls.clear();
        installProgress.clear();
        listenerHolders.clear();
    }

    /**
     * 是否正在安装
     */
    public boolean isInstallingOrInstalled(String pkg) {
        // Returns true only while a package is queued or running; finished and failed packages are
        // removed from both maps, so they return false, as does null.
        if (pkg != null) {
            return pendingInstalls.containsKey(pkg) || installProgress.containsKey(pkg);
        }
        return false;
    }

    public void addListener(InstallListener listener) {
        listeners.add(new WeakReference<InstallListener>(listener));
    }

    /**
     * Returns false only for an empty package or appId. A package already waiting in the queue is
     * not added again, yet the call still returns true. Each new request posts one check message.
     */
    public boolean installApp2(String pkg, String appId, int flag) {
        if (TextUtils.isEmpty(pkg) || TextUtils.isEmpty(appId)) {
            return false;
        }

        if (!pendingInstalls.containsKey(pkg)) {
            pendingInstalls.put(pkg, new InstallInfo(new Pair<String, Integer>(appId, flag), InstallType.APPID));
            listenerHolders.put(pkg, new ListenerHolder());
            Log.d("AppInstallManager", "install app " + pkg);
            scheduleCheck();
        }
        return true;
    }

    /**
     * Must follow installApp2 for the same package, because the holder exists only from then until
     * the install ends; a second call replaces the earlier listener, which is held weakly.
     */
    public void addInstallListener(String pkg, InstallListener listener) {
        ListenerHolder holder = listenerHolders.get(pkg);
        if (holder == null) {
            Log.d("AppInstallManager", "addInstallListener failed");
        } else {
            Log.d("AppInstallManager", "add install listener :" + pkg);
            holder.listener = new WeakReference<InstallListener>(listener);
        }
    }

    /**
     * Returns the pair as (total, progress) in that order, (0, 0) for null, and null for a package
     * that is not running, including one that is only queued. Example: after a report with
     * progress 40 and total 100 the pair is (100, 40).
     */
    public Pair<Integer, Integer> getProgress(String packageName) {
        if (packageName == null) {
            return new Pair<Integer, Integer>(0, 0);
        } else {
            ProgressInfo info = installProgress.get(packageName);
            if (info != null) {
                return new Pair<Integer, Integer>(info.total, info.progress);
            }
            return null;
        }
    }

    /**
     * Posting the message defers the check to the main looper, so it runs after the current call
     * returns.
     */
    private void scheduleCheck() {
        Message msg = Message.obtain();
        msg.what = 1;
        handler.sendMessage(msg);
    }

    /**
     * Removal happens before any callback, so a listener that asks isInstallingOrInstalled sees
     * false; the per-package holder is used once and discarded before the global listeners are
     * told.
     */
    private void onInstallFinished(String packageName) {
        ThirdPartyAppUtils.INSTANCE.scheduleRefresh();
        pendingInstalls.remove(packageName);
        installProgress.remove(packageName);

        ListenerHolder holder = listenerHolders.get(packageName);
        if (holder != null && holder.listener != null && holder.listener.get() != null) {
            holder.listener.get().onInstallFinished(packageName);
        }
        listenerHolders.remove(packageName);

        // Frees this package's slot for the next queued request; the check runs later on the main
        // looper.
        scheduleCheck();

        for (WeakReference<InstallListener> listener : listeners) {
            InstallListener l = listener.get();
            if (l != null) {
                l.onInstallFinished(packageName);
            }
        }
    }

    /**
     * Follows the same steps as onInstallFinished and passes the error code to both kinds of
     * listener; -1 comes from an invalid queued entry, and other codes come from the request
     * failure or the status reply.
     */
    private void onInstallFailed(String packageName, int error) {
        ThirdPartyAppUtils.INSTANCE.scheduleRefresh();
        pendingInstalls.remove(packageName);
        installProgress.remove(packageName);

        ListenerHolder holder = listenerHolders.get(packageName);
        if (holder != null && holder.listener != null && holder.listener.get() != null) {
            holder.listener.get().onInstallFailed(packageName, error);
        }
        listenerHolders.remove(packageName);

        scheduleCheck();

        for (WeakReference<InstallListener> listener : listeners) {
            InstallListener l = listener.get();
            if (l != null) {
                l.onInstallFailed(packageName, error);
            }
        }
    }

    /**
     * Listeners are notified even when no progress entry exists, for example after clear(); only
     * the stored numbers need the entry.
     */
    private void onInstallProgress(String packageName, int status, int progress, int total) {
        ListenerHolder holder = listenerHolders.get(packageName);
        if (holder != null && holder.listener != null && holder.listener.get() != null) {
            holder.listener.get().onInstallProgress(packageName, status, progress, total);
        }

        ProgressInfo info = installProgress.get(packageName);
        if (info != null) {
            info.total = total;
            info.progress = progress;
        } else {
            Log.d("AppInstallManager", "no pg info for " + packageName);
        }
        for (WeakReference<InstallListener> listener : listeners) {
            InstallListener l = listener.get();
            if (l != null) {
                l.onInstallProgress(packageName, status, progress, total);
            }
        }
    }

    /**
     * Sends the install request to the current remote target; each success reply goes to
     * handleInstallStatus, and a transport failure ends the install with the failure code.
     */
    private void startInstall(String app, final String packageName, final int openApp) {
        SocialRequestManager manager = AssistantDelegate.getExistingInstance().getUdtManager();
        UdtClient client = manager.getRemoteTarget();
        manager.getSocialRequest().installApp(app, true, 0.1, openApp).send(client, new Callback2() {
            @Override
            public void onSuccess(String result, byte[] attachment) {
                Log.d("AppInstallManager", "install " + packageName + "  : " + result);
                handleInstallStatus(packageName, result);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d("AppInstallManager", "install " + packageName + " ,failed ( " + msg + "," + code + ")");
                onInstallFailed(packageName, code);
            }
        }, 60 * 60);
    }

    /**
     * The reply is turned into JSON by IntentBuilder and dispatched on its status field. A missing
     * status reads as 0 and, like any other unlisted value, leaves the package in installProgress
     * without notifying anyone.
     */
    private void handleInstallStatus(String pkg, String result) {
        final JSONObject object = new IntentBuilder(result).build();
        final int status = object.optInt("status");

        switch (status) {
            case 3:
                final int progress = object.optInt("progress");
                final int total = object.optInt("total");
                onInstallProgress(pkg, status, progress, total);

                break;
            case 8:
                onInstallFinished(pkg);

                break;

            case 7:
                final int code = object.optInt("code");
                // Status 7 with code 17 counts as a finished install; any other code under status
                // 7 is reported as a failure carrying that code.
                if (code == 17) {
                    onInstallFinished(pkg);
                } else {
                    onInstallFailed(pkg, code);
                }
                break;

            default:
                break;
        }
    }

    /**
     * A mutable progress snapshot; the constructor takes progress before total, the reverse of the
     * pair getProgress returns.
     */
    private static class ProgressInfo {
        int progress;
        int total;

        public ProgressInfo(int progress, int total) {
            this.progress = progress;
            this.total = total;
        }
    }

    private enum InstallType {
        APPID
    }

    /**
     * A queued request: type selects how the handler reads param, which is typed as Object and
     * cast there.
     */
    private class InstallInfo {
        Object param;
        InstallType type;

        public InstallInfo(Object param, InstallType type) {
            this.param = param;
            this.type = type;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("InstallInfo{");
            sb.append("param=").append(param);
            sb.append(", type=").append(type);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * The holder is mutable so addInstallListener can attach a listener after installApp2 has
     * created it.
     */
    private class ListenerHolder {
        WeakReference<InstallListener> listener;
    }
}
