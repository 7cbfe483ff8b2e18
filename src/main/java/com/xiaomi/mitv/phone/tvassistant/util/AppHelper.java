/*
 * Drives app management on a connected TV from the phone by turning an app item's display status
 * into install, update, uninstall, open or cache-clear requests sent through the UDT method
 * invoker. Outcomes come back to callers as the CODE_ constants paired with RESULT_OK or -1.
 * Installs are throttled by the application's AppInstallManager: with a free slot an install
 * starts at once, otherwise it is queued with the connected device's MAC. Every install outcome
 * posts a queue check that starts the next waiting install for the same device. Per-package usage
 * counts are kept in a JSON file through the load, save and increment helpers.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.tvassistant.AppBaseActivity;
import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;
import com.xiaomi.mitv.phone.tvassistant.MiboxRCActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppItemBaseView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListItemView;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfos;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no state of its own; install queue state lives in the
 * application's AppInstallManager and local app records in AppOperationManager's singleton.
 */
public class AppHelper {

    /**
     * Result codes handed as the code argument to PackageInfosCallback, ResultCallback and
     * ProgressCallback; STATUS_MISMATCH is instead passed to AppInstallManager.onInstallResult for
     * a queued install whose device no longer matches.
     */
    public static int CODE_SUCCESS = 0;
    public static int CODE_PENDING= 1;
    public static int CODE_PROGRESS = 2;
    public static int CODE_INSTALLING = 3;
    public static int CODE_FAILED = 4;
    public static int CODE_NO_DATA= 5;
    public static int STATUS_MISMATCH = 6; // 等待安装的设备与当前设备不一致
    public static int CODE_RESERVED_FIRST = 7;
    public static int CODE_RESERVED_SECOND = 8;


    /**
     * Result value reported on success; every failure path in this class reports -1 instead.
     */
    public static int RESULT_OK = 0;

    /**
     * 获取已安装包
     */
    public static void queryInstalledApps(UDTClientManager manager, final AppBaseActivity.PackageInfosCallback callback) {
        // callback is invoked on every outcome without a null check, so a caller must pass one;
        // progress updates are ignored.
        manager.getMethodInvoker().getInstalledPackages(new UDTClientManagerImpl.UDTCallBack() {
            @Override
            public void onSuccess(JSONObject responseParams, byte[] data) {
                Log.i("AppHelper", "queryInstalledApp onSuccess ");
                UDTPackageInfos infos = UDTPackageInfos.CREATOR.fromJSONObject(responseParams);
                if (infos != null) {
                    Log.d("AppHelper", "UDTPackageInfos: " + infos.toJSONObject());
                    // The parsed infos are serialised and parsed again, so the callback receives a
                    // second instance built from the JSON form rather than the one parsed from the
                    // response.
                    UDTPackageInfos infos2 = UDTPackageInfos.CREATOR.fromJSONObject(infos.toJSONObject());
                    callback.onResult(CODE_SUCCESS, infos2);
                } else {
                    // A response that does not parse into package infos is reported as
                    // CODE_NO_DATA, kept apart from a transport failure, which is CODE_FAILED.
                    callback.onResult(CODE_NO_DATA, null);

                }

            }

            @Override
            public void onProgressUpdate(int onceFileRead, int totalFileSize) {

            }

            @Override
            public void onFailed(JSONObject errorMsg, String errorCode) {
                Log.i("AppHelper", "queryInstalledApp failed: " + errorCode);
                callback.onResult(CODE_FAILED, null);

            }
        }, false, null, 30000);

    }

    private static void showToast(Context context, int text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    private static void showToastText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * 处理应用按钮状态并完成安装、打开等操作
     */
    public static void handleAppButtonAction(final CheckConnectingMilinkActivity activity, final AppItemBaseView view, final AppInfo.AppOverview overview, final AppBaseActivity.ResultCallback callback, int displaystatus, final boolean expand, AssistantStatistics.AppEntry entry) {
        // Maps the display status to one action: 3, 6, 9 and 11 install or update, 10 uninstalls,
        // 12 opens, 13 clears cache, and any other value does nothing. Four guards come first,
        // each showing a toast and returning: remote selection, no device, soft AP mode and a lost
        // control channel. They run ahead of the null check on overview and view, so the toasts
        // appear even when those are null.
        Log.i("AppHelper", "handleAppButtonAction ");

        if(MilinkActivity.sRemoteSelected){
            Toast.makeText(activity.getBaseContext(), "远程连接不支持应用安装管理功能", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!activity.isDeviceConnected()) {
            showToast(activity, R.string.projection_failed_for_disconnect);
            Log.d("AppHelper", "handleAppButtonAction no device ");
            return;
        }

        if (activity.isSoftApConfigured()){
            Toast.makeText(activity.getBaseContext(), "热点模式仅支持投照片功能", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!activity.isCtrlConnected()) {
            showToast(activity, R.string.udt_connect_failed);
            // Only the lost control channel guard also calls activity.refresh().
            activity.refresh();
            Log.d("AppHelper", "handleAppButtonAction udt invalid ");
            return;
        }

        // Fetched before the null check, though only the install case uses it.
        final AppInstallManager manager = MiTVAssistantApplication.getInstance().getHelper();

        if (overview == null || view == null) {
            Log.i("AppHelper", "handleAppAction null value");
            return;
        }

        final int status = displaystatus;
        Log.d("AppHelper", "displaystatus: " + displaystatus + ",appstatus:" + overview.getInstalls() + ",expand:" + expand);

        // When expand is set and the item is an open swipe list row, the swipe is closed before
        // acting, for every status including unknown ones.
        if (expand) {
            if (view instanceof AppListItemView) {
                AppListItemView listItemView = (AppListItemView) view;
                Log.d("AppHelper", "is shown:" + listItemView.isSwipeOpen());

                if (listItemView.isSwipeOpen()) {
                    listItemView.closeSwipe();
                }
            }
        }

        switch (displaystatus) {

            // 安装或更新
            case 3:
            case 6:
            case 9:
            case 11: {
                // Only status 9 consults the local app record, keyed by getName(): if the app is
                // already known, the item is switched to status 12 with installs 2 and no install
                // is sent. Example: displaystatus 9 for an app in AppOperationManager's list
                // leaves the view showing 12. The display status is stored in the overview's
                // sdkVersion field and read back from it.
                if (AppOperationManager.getInstance().containsLocalApp(overview.getName()) && status == 9) {
                    Log.i("AppHelper", "app has installed:(id:" + overview.getUpdatedAt() + ",name:" + overview.getPackageName() + ",package:" + overview.getName() + ")");
                    overview.setSdkVersion(12);
                    overview.setInstalls(2);
                    view.setDisplayStatus(overview.getSdkVersion());

                    break;
                }

                // A null entry falls back to HOME for statistics.
                if(entry==null){
                    entry = AssistantStatistics.AppEntry.HOME;
                }
                // With a free slot the install starts now, unless the same id (getUpdatedAt()) is
                // already installing, in which case nothing new is sent. Without a slot the
                // request is queued with the connected MAC so checkWaitInstall can later refuse it
                // on another device; isupdate is true only when installs is 3.
                if (manager.hasFreeSlot()) {
                    if (!manager.isInstalling(overview.getUpdatedAt())) {
                        AppBaseActivity.ProgressCallback progressCallback = manager.createInstallCallback(Long.valueOf(overview.getUpdatedAt()), entry, overview, activity.getConnectedMac());
                        installApp(activity, overview, progressCallback);
                        Log.d("AppHelper", "add appid(" + overview.getUpdatedAt() + ") in install queue");
                    }
                } else {
                    boolean isupdate = (overview.getInstalls() == 3);
                    manager.enqueue(manager.createInstallInfo(overview,entry,activity.getConnectedMac(),isupdate));
                    Log.d("AppHelper", "add appid(" + overview.getUpdatedAt() + ") in wait queue");

                }

                // Runs for started, already-running and queued installs alike, registering the
                // view and callback under the app id; the view is held only weakly, so registering
                // it does not keep it from being collected.
                AppInstallManager.InstallParam param = manager.createInstallParam(new WeakReference<>(view), callback, overview.getUpdatedAt());

                manager.addInstallParam(overview.getUpdatedAt(), param);

                break;
            }
            // 卸载
            case 10: {

                // On success a collapsed item (expand false) is reset to status 9 with installs 0,
                // while an expanded one keeps its display. Statistics are always reported under
                // MYAPP whatever entry was passed. The caller's callback, if any, gets the raw
                // code and result after the view update or toast. uninstallApp only ever passes
                // RESULT_OK or -1 as result.
                uninstallApp(activity, new AppBaseActivity.ResultCallback() {
                    @Override
                    public void onResult(int code, Integer result) {
                        Log.d("AppHelper", "result:" + result);
                        if (result == RESULT_OK) { // 卸载成功
                            if (!expand) {
                                overview.setSdkVersion(9);
                                overview.setInstalls(0);
                                if (view != null) {
                                    view.setDisplayStatus(overview.getSdkVersion());
                                }
                            }
                            AssistantStatistics.getInstance(activity).reportAppUninstall(AssistantStatistics.AppEntry.MYAPP, overview.getUpdatedAt(), activity.getConnectedMac(), true);
                        } else {
                            AssistantStatistics.getInstance(activity).reportAppUninstall(AssistantStatistics.AppEntry.MYAPP, overview.getUpdatedAt(), activity.getConnectedMac(), false);
                            String name = overview.getPackageName();
                            String format = activity.getString(R.string.app_uninstall_failed);
                            String msg = String.format(format, name);
                            showToastText(activity, msg);
                        }

                        if (callback != null) {
                            callback.onResult(code, result);
                        }

                    }
                }, overview);
                break;
            }
            // 打开
            case 12: {
                // The remote-control screen is launched before the open request is sent, so it
                // shows whatever the outcome; failures only toast, and the caller's callback is
                // not invoked for this status.
                activity.launchIntent(new Intent(activity,MiboxRCActivity.class));
                // getName() is sent as the package to open, while getPackageName() only fills the
                // failure message.
                openApp(activity, new AppBaseActivity.ResultCallback() {
                    @Override
                    public void onResult(int code, Integer result) {
                        Log.d("AppHelper", "on result,name:" + overview.getPackageName() + ",code:" + code + ",result:" + result);
                        if (result != RESULT_OK) {
                            String name = overview.getPackageName();
                            String format = activity.getString(R.string.app_open_failed);
                            String msg = String.format(format, name);
                            showToastText(activity, msg);
                        }

                    }
                }, overview.getName());
                break;
            }
            // 清理缓存
            case 13: {
                // Cache clearing only logs the result; neither the caller's callback nor the user
                // gets feedback.
                clearAppCache(activity, new AppBaseActivity.ResultCallback() {
                    @Override
                    public void onResult(int code, Integer result) {
                        Log.d("AppHelper", "result:" + result);
                    }
                }, overview);
                break;

            }
            default:
                break;
        }


    }

    public static void openApp(final MilinkActivity activity, final AppBaseActivity.ResultCallback callback, final String packagename) {
        // Success reports CODE_SUCCESS with RESULT_OK and failure CODE_FAILED with -1. callback
        // may be null and progress updates are ignored, the same pattern clearAppCache and
        // uninstallApp follow.
        activity.getUdtManager().getMethodInvoker().openApp(new UDTClientManagerImpl.UDTCallBack() {
            @Override
            public void onSuccess(JSONObject responseParams, byte[] data) {
                Log.i("AppHelper", "openApp on success,object:" + responseParams + ",packagename :" + packagename);
                if (callback != null) {
                    callback.onResult(CODE_SUCCESS, RESULT_OK);
                }
            }

            @Override
            public void onProgressUpdate(int onceFileRead, int totalFileSize) {

            }

            @Override
            public void onFailed(JSONObject errorMsg, String errorCode) {
                Log.i("AppHelper", "openApp on Failed,msg:" + errorCode + ",packagename :" + packagename);
                if (callback != null) {
                    callback.onResult(CODE_FAILED, -1);
                }

            }
        }, packagename, false, null);
    }

    /**
     * 清理应用缓存
     */
    public static void clearAppCache(final MilinkActivity activity, final AppBaseActivity.ResultCallback callback, final AppInfo.AppOverview overview) {
        // The overview's getName() is the identifier sent to the TV.
        activity.getUdtManager().getMethodInvoker().clearAppCache(new UDTClientManagerImpl.UDTCallBack() {
            @Override
            public void onSuccess(JSONObject responseParams, byte[] data) {
                Log.i("AppHelper", "clearAppCache on success,object:" + responseParams + ",packagename :" + overview.getName());
                if (callback != null) {
                    callback.onResult(CODE_SUCCESS, RESULT_OK);
                }
            }

            @Override
            public void onProgressUpdate(int onceFileRead, int totalFileSize) {

            }

            @Override
            public void onFailed(JSONObject errorMsg, String errorCode) {
                Log.i("AppHelper", "clearAppCache on fail,msg:" + errorCode + ",packagename :" + overview.getName());
                if (callback != null) {
                    callback.onResult(CODE_FAILED, -1);
                }

            }
        }, overview.getName(), false, null);
    }

    /**
     * 卸载应用
     */
    public static void uninstallApp(final MilinkActivity activity, final AppBaseActivity.ResultCallback callback, final AppInfo.AppOverview overview) {
        activity.getUdtManager().getMethodInvoker().uninstallApp(new UDTClientManagerImpl.UDTCallBack() {
            @Override
            public void onSuccess(JSONObject responseParams, byte[] data) {
                Log.i("AppHelper", "uninstallApp on success,object:" + responseParams + ",packagename :" + overview.getName());
                if (callback != null) {
                    callback.onResult(CODE_SUCCESS, RESULT_OK);
                }
                // The local record is removed after the callback runs, so during the callback
                // AppOperationManager still lists the app; a failed uninstall leaves the record in
                // place.
                AppOperationManager.getInstance().removeLocalApp(overview.getName());
            }

            @Override
            public void onProgressUpdate(int onceFileRead, int totalFileSize) {

            }

            @Override
            public void onFailed(JSONObject errorMsg, String errorCode) {
                Log.i("AppHelper", "uninstallApp on fail,msg:" + errorCode + ",packagename :" + overview.getName());
                if (callback != null) {
                    callback.onResult(CODE_FAILED, -1);
                }

            }
        }, overview.getName(), false, null);
    }


    /**
     * 安装应用
     */
    public static void installApp(final MilinkActivity activity, final AppInfo.AppOverview overview, final AppBaseActivity.ProgressCallback callback) {
        // The request identifies the app by getUpdatedAt() as a string, not by package. Success,
        // errorcode 17 and every other failure each end by posting a queue check, so a finished
        // install always lets the next waiting one start.
        activity.getUdtManager().getMethodInvoker().installAppstoreApp(new UDTClientManagerImpl.UDTCallBack() {
            @Override
            public void onSuccess(JSONObject responseParams, byte[] data) {
                Log.i("AppHelper", "install onSuccess for " + overview.getPackageName());
                if (callback != null) {
                    callback.onResult(CODE_SUCCESS, RESULT_OK);
                }
                postCheckWaitInstall(activity);
            }

            @Override
            public void onProgressUpdate(int onceFileRead, int totalFileSize) {
                if (callback != null) {
                    // Progress is forwarded with CODE_SUCCESS and the raw read and total sizes.
                    callback.onProgress(CODE_SUCCESS, onceFileRead, totalFileSize);
                }

            }

            @Override
            public void onFailed(JSONObject errorMsg, String errorCode) {
                Log.i("AppHelper", "intall " + overview.getPackageName() + "failed,error msg " + errorCode + ",object : " + errorMsg);
                String name = overview.getPackageName();
                String format = activity.getString(R.string.app_install_failed);
                String msg = String.format(format, name);
                // The default message is app_install_failed; errorcode 16 swaps in
                // app_install_failed_installing, and a missing or non-integer errorcode throws
                // inside the try and keeps the default. Example: errorcode 16 toasts the
                // installing variant, then reports CODE_FAILED with -1.
                if (errorMsg != null) {
                    try {
                        int code = errorMsg.getInt("errorcode");
                        if (code == 17) {
                            // 按成功处理
                            if (callback != null) {
                                callback.onResult(CODE_SUCCESS, RESULT_OK);
                            }
                            postCheckWaitInstall(activity);
                            // Returning here skips the failure toast and the failure callback; the
                            // queue check has already been posted.
                            return;
                        } else if (code == 16) {
                            String format2 = activity.getString(R.string.app_install_failed_installing);
                            msg = String.format(format2, name);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                showToastText(activity, msg);

                if (callback != null) {
                    callback.onResult(CODE_FAILED, -1);
                }
                postCheckWaitInstall(activity);

            }
        }, String.valueOf(overview.getUpdatedAt()), false, null, 120000);
    }

    // the queue is checked once onResult, posted in turn, has freed the finished install's slot
    private static void postCheckWaitInstall(final MilinkActivity activity) {
        // Posting, rather than calling directly, makes checkWaitInstall run later on the main
        // thread, after the current task has returned.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            public void run() { checkWaitInstall(activity); }
        });
    }

    /**
     * 检查安装队列，并对等待中的应用进行安装
     */
    private static void checkWaitInstall(MilinkActivity activity) {
        // Starts at most one waiting install per call; the next check comes from that install's
        // own completion. Entries that cannot be installed are skipped by calling itself again, so
        // it stops when the queue is empty, no slot is free or an install is sent. Recursion depth
        // grows with the number of skipped entries.
        AppInstallManager mgr = MiTVAssistantApplication.getInstance().getHelper();
        if (!mgr.hasFreeSlot()) {
            Log.d("AppHelper", "checkWaitInstall not avaliable ");
            return;
        }

        if (mgr.hasWaitingInstall()) {
            AppInstallManager.InstallInfo info = mgr.pollInstallInfo();
            if (info != null) {
                String deviceid = activity.getConnectedMac();
                // A queued entry is installed only if the MAC stored at enqueue time equals the
                // connected one; a null stored value always counts as a mismatch.
                if (info.getExtra() != null && info.getExtra().equals(deviceid)) {
                    AppInfo.AppOverview overview = info.getOverview();
                    if (overview == null) {
                        Log.d("AppHelper", "checkWaitInstall appdata is null ");
                        checkWaitInstall(activity);
                        return;
                    }
                    if (!mgr.isInstalling(overview.getUpdatedAt())) {
                        // Queued entries had no progress callback created when they were enqueued,
                        // so one is built here from the queued info.
                        AppBaseActivity.ProgressCallback progressCallback = mgr.createInstallCallback(Long.valueOf(overview.getUpdatedAt()), info.getCallback(), overview, activity.getConnectedMac());
                        installApp(activity, overview, progressCallback);
                    } else {
                        Log.d("AppHelper", "checkWaitInstall has installing ");
                        // An id that is already installing is dropped from the queue rather than
                        // requeued, and the next entry is tried.
                        checkWaitInstall(activity);
                    }
                } else {
                    Log.d("AppHelper", "checkWaitInstall deviceid not match(param:" + info.getExtra() + ",current:" + deviceid);
                    AppInfo.AppOverview overview = info.getOverview();
                    if (overview != null) {
                        // A mismatched entry is reported to the manager with STATUS_MISMATCH and
                        // -1, then dropped; one without an overview is dropped without a report.
                        mgr.onInstallResult(overview.getUpdatedAt(), overview, STATUS_MISMATCH, -1);
                    }
                    checkWaitInstall(activity);

                }
            }
        }
    }

    /**
     * Reads cached_used_count.json, laid out as an object whose list array holds pkgName and count
     * pairs, into a fresh map. A null read yields an empty map, a missing count becomes -1, a
     * repeated pkgName keeps its last entry, and a JSON error stops the loop but keeps the entries
     * read so far. Never returns null.
     */
    public static Map<String, Integer> loadUsedCountMap(Context context) {
        String fileName = "cached_used_count.json";
        JSONObject json = JsonStorage.readJsonFile(context, fileName);
        Map<String, Integer> countMap = new HashMap<String, Integer>(8);
        if (json != null) {
            Log.i("Nan", "json " + json.toString());
            try {
                JSONArray arr = json.getJSONArray("list");
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject app = arr.getJSONObject(i);
                    String pkgName = app.optString("pkgName");
                    int count = app.optInt("count", -1);
                    countMap.put(pkgName, count);
                    Log.i("nan", pkgName + " " + count);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return countMap;
    }

    public static void saveUsedCountMap(Context context, Map<String, Integer> countMap) {
        String fileName = "cached_used_count.json";
        // Builds the same layout loadUsedCountMap reads. The file is written even if building
        // failed; the object then lacks the list, which loads back as an empty map.
        JSONObject json = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            for (String key : countMap.keySet()) {
                JSONObject app = new JSONObject();
                app.put("pkgName", key);
                app.put("count", countMap.get(key));
                arr.put(app);
            }
            json.put("list", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonStorage.writeFile(context, fileName, json.toString());
    }

    public static void incrementUsedCount(Map<String, Integer> usedCountMap, String packageName) {
        // A package seen for the first time is stored as 0, not 1, so the stored value is one less
        // than the number of calls: after three calls it holds 2. A count loaded as -1 becomes 0
        // on the next call.
        Integer oldCount = usedCountMap.get(packageName);
        usedCountMap.put(packageName, oldCount != null ? oldCount + 1 : 0);
    }

}
