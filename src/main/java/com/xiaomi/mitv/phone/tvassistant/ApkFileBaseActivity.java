/*
 * Base activity for screens that install or open apps on the selected TV. Every app button first
 * passes a fixed chain of gates: remote mode, device link, control link, post-manager readiness
 * and TV version support. The first gate that fails shows a toast and stops the action. Installs
 * go to ApkPostManagerProxy with the device address, while opens poll link readiness through
 * UdtReadyChecker and the shared udtReadyHandler before calling openApp over the UDT invoker. The
 * result comes back through an IntCodeCallback. hide() reads the TV version over HTTP and stores
 * it in the proxy, and TvVersionCheckTask runs it in the background when the proxy is not yet
 * connected.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.evlerio.util.CloudCrypto;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppItemBaseView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListItemView;
import com.xiaomi.mitv.phone.tvassistant.util.ApkUtils;
import com.xiaomi.mitv.phone.tvassistant.util.JsonResultParser;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo.AppOverview;

import org.json.JSONObject;

public abstract class ApkFileBaseActivity extends VideoMilinkActivity2 {
    private static String LOG_TAG = ApkFileBaseActivity.class.getCanonicalName();

    private Toast toast = null;
    /**
     * Port used only by hide() to build the isAlive query URL.
     */
    private String tvPort = "6095";

    /**
     * Codes passed as the first argument of onResult. OPEN_SUCCESS and UDT_READY share the value
     * 0, and handleAppButtonAction's open case tests the second argument against UDT_READY.
     */
    public static int OPEN_SUCCESS = 0;
    public static int UDT_INVALID = 1;
    public static int STATUS_C = 2;
    public static int STATUS_D = 3;
    public static int OPEN_FAILED = 4;
    public static int STATUS_F = 5;
    public static int PACKAGE_EMPTY = 6;
    public static int STATUS_H = 7;
    public static int STATUS_I = 8;
    public static int RESULT_NONE = -1;
    public static int UDT_READY = 0;//UDT is ok

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Asks AppOperationManager for an update at creation, before any button handler consults
        // containsLocalApp.
        AppOperationManager.getInstance().requestLocalAppUpdate();
    }

    /*
     * 查询电视端版本号
     *
     */
    protected void hide() {
        ParcelDeviceData device = getSelectedDevice();
        if (device != null && device.address != null) {
            String url = "http://" + device.address + ":" + tvPort + "/request?action=isAlive";
            Log.d(LOG_TAG, "checkTVVersion url: " + url);
            JSONObject response = CloudCrypto.fetchJson(url);
            long ver = JsonResultParser.parseVersion(response);
            Log.d(LOG_TAG, "tvVersion: " + ver);
            ApkPostManagerProxy.getInstance().setVersion(ver);
        }
    }

    protected void sendAppToTv(AppOverview data) {
        ParcelDeviceData device = getSelectedDevice();
        // Without a selected device or its address, the send is skipped without any toast.
        if (device == null || device.address == null) {
            return;
        }
        ApkPostManagerProxy.getInstance().postApk(data, device.address, getDeviceName());
    }

    @Override
    public boolean isVolumeKeyEnabled() {
        return true;
    }

    /**
     * Keeps one Toast for the activity so quick messages replace its text instead of stacking. If
     * the toast is still on screen only the text changes; otherwise it is shown again.
     */
    public void showToast(String s) {
        if (toast == null) {
            toast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
            toast.show();
        }
        if (toast.getView().isShown()) {
            toast.setText(s);
        } else {
            toast.setText(s);
            toast.show();
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * Result callback carrying an int status plus a typed value; IntCodeCallback fixes that value
     * to Integer.
     */
    public interface CodeResultCallback<T> {
        public void onResult(int status, T t);
    }

    public interface IntCodeCallback extends CodeResultCallback<Integer> {
    }

    // 打开应用
    public void openApp3(final IntCodeCallback callback, String packageName) {
        // Always opens with isFromRemote false and no extra.
        openAppInternal(callback, packageName, false, null);
    }

    private void openAppInternal(final IntCodeCallback callback, final String packageName, boolean isFromRemote, String extra) {
        Log.d(LOG_TAG, "openApp called");
        // A fresh checker for each call: it checks now, keeps polling through udtReadyHandler, and
        // calls onStatus once ready or after giving up.
        UdtReadyChecker checker = new UdtReadyChecker(this);
        checker.start(new StatusCallback() {
            @Override
            public void onStatus(int status) {
                // Outcomes as (status, result): empty package gives (PACKAGE_EMPTY, -1), UDT
                // success gives (OPEN_SUCCESS, UDT_READY), UDT failure gives (OPEN_FAILED, -1),
                // and a checker that never became ready gives (UDT_INVALID, -1).
                if (status == UDT_READY) {
                    if (TextUtils.isEmpty(packageName)) {
                        Log.i(LOG_TAG, "packageName is null or empty");
                        callback.onResult(PACKAGE_EMPTY, RESULT_NONE);
                    } else {
                        getUdtManager().getMethodInvoker().openApp(new UDTClientManagerImpl.UDTCallBack() {
                            @Override
                            public void onSuccess(JSONObject object, byte[] bytes) {
                                Log.i(LOG_TAG, "openApp on success,object:" + object + ",packagename :" + packageName);
                                if (callback != null) {
                                    callback.onResult(OPEN_SUCCESS, UDT_READY);
                                }
                            }

                            @Override
                            public void onProgressUpdate(int current, int total) {
                            }

                            @Override
                            public void onFailed(JSONObject object, String error) {
                                Log.i(LOG_TAG, "openApp on Failed,msg:" + error + ",packagename :" + packageName);
                                if (callback != null) {
                                    // openApp失败
                                    callback.onResult(OPEN_FAILED, RESULT_NONE);
                                }
                            }
                        }, packageName, isFromRemote, extra);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(status, RESULT_NONE);
                    }
                }
            }
        });
    }

    /**
     * Handles an app named by a string, such as the filePath extra from ApkFilesListActivity,
     * turning it into an AppOverview through ApkUtils. It runs the same gate chain as
     * handleAppButtonAction, then sends the app unless it is already installed.
     */
    public void handleAppButtonByPackage(String packageName) {
        final AppOverview data = ApkUtils.getAppOverview(this, packageName);

        if (MilinkActivity.sRemoteSelected) {//远程连接提示
            Toast.makeText(getBaseContext(), "远程连接不支持应用安装管理功能", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isDeviceConnected()) {//电视未连接
            showToast(R.string.projection_failed_for_disconnect);
            Log.d(LOG_TAG, "handleAppButtonAction no device ");
            return;
        }

        if (!isCtrlConnected()) {//UDT未连接
            showToast(R.string.udt_connect_failed);
            refresh();
            Log.d(LOG_TAG, "handleAppButtonAction udt invalid ");
            return;
        }

        // While the proxy is not connected, this starts a version query in the background and asks
        // the user to retry; the button is not acted on this time.
        if (!ApkPostManagerProxy.getInstance().isConnected()) {//正在准备

            showToast("正在准备中，请稍后再试");
            new TvVersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return;
        }
        if (!ApkPostManagerProxy.getInstance().isV1Supported()) {//电视版本较低
            showToast("电视版本较低，请升级电视版本");
            return;
        }

        // An installed app is only marked as such on its overview, with sdkVersion 12 and installs
        // 2; no view is updated here.
        if (AppOperationManager.getInstance().containsLocalApp(data.getName())) {
            // 已安装
            Log.d(LOG_TAG, "app has installed:(id:" + data.getUpdatedAt() + ",name:" + data.getPackageName() + ",package:" + data.getName() + ")");
            data.setSdkVersion(12);
            data.setInstalls(2);
        } else {
            sendAppToTv(data);
        }
    }

    /**
     * Delegates with a null statistics entry.
     */
    public void handleAppButtonAction(AppItemBaseView itemLayout, final AppOverview data, final IntCodeCallback callback, int displayStatus, boolean isShown) {
        handleAppButtonAction(itemLayout, data, callback, displayStatus, isShown, null);
    }

    public void handleAppButtonAction(AppItemBaseView itemLayout, final AppOverview data, final IntCodeCallback callback, int displayStatus, boolean isShown, AssistantStatistics.AppEntry entry) {
        Log.d(LOG_TAG, "handleAppButtonAction ");

        if (MilinkActivity.sRemoteSelected) {//远程连接提示
            Toast.makeText(getBaseContext(), "远程连接不支持应用安装管理功能", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isDeviceConnected()) {//电视未连接
            showToast(R.string.projection_failed_for_disconnect);
            Log.d(LOG_TAG, "handleAppButtonAction no device ");
            return;
        }

        if (!isCtrlConnected()) {//UDT未连接
            showToast(R.string.udt_connect_failed);
            refresh();
            Log.d(LOG_TAG, "handleAppButtonAction udt invalid ");
            return;
        }

        if (!ApkPostManagerProxy.getInstance().isConnected()) {//正在准备

            showToast("正在准备中，请稍后再试");
            new TvVersionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return;
        }
        if (!ApkPostManagerProxy.getInstance().isV1Supported()) {//电视版本较低
            showToast("电视版本较低，请升级电视版本");
            return;
        }


        // This null check runs after the gates, so a null item still produces their toasts.
        if (data == null || itemLayout == null) {
            Log.i(LOG_TAG, "handleAppAction null value");
            return;
        }

        Log.d(LOG_TAG, "displaystatus: " + displayStatus + ",appstatus:" + data.getInstalls() + ",expand:" + isShown);
        // Closes an open swipe on a list row before acting, but only when isShown is set.
        if (isShown && itemLayout instanceof AppListItemView) {
            AppListItemView appItemView = (AppListItemView) itemLayout;
            Log.d(LOG_TAG, "is shown:" + appItemView.isSwipeOpen());
            if (appItemView.isSwipeOpen()) {
                appItemView.closeSwipe();
            }
        }
        // displayStatus picks the action: 9 or 11 install or update, 12 opens, and any other value
        // does nothing. For example, an app already installed but shown with 9 gets sdkVersion 12.
        // The row then takes display status 12, the open case, instead of resending the apk.
        switch (displayStatus) {
            case 9://安装或更新
            case 11:
                if (AppOperationManager.getInstance().containsLocalApp(data.getName())) {
                    // 已安装
                    Log.d(LOG_TAG, "app has installed:(id:" + data.getUpdatedAt() + ",name:" + data.getPackageName() + ",package:" + data.getName() + ")");
                    data.setSdkVersion(12);
                    data.setInstalls(2);
                    itemLayout.setDisplayStatus(data.getSdkVersion());
                } else {
                    // Resets both the item's stored and displayed status to 0 before the apk is
                    // posted.
                    itemLayout.getData().setSdkVersion(0);
                    itemLayout.setDisplayStatus(0);
                    sendAppToTv(data);
                }
                break;
            case 12://打开
                openApp3(new IntCodeCallback() {
                    @Override
                    public void onResult(int status, Integer integer) {
                        Log.d(LOG_TAG, "on result,name:" + data.getPackageName()
                                + ",code:" + status + ",result:"
                                + integer);
                        // The second value equals UDT_READY (0) only on OPEN_SUCCESS; every
                        // failure path passes RESULT_NONE (-1) and ends in the app_open_failed
                        // toast.
                        if (integer == UDT_READY) {
                            Intent intent = new Intent(ApkFileBaseActivity.this, MiboxRCActivity.class);
                            launchIntent(intent);
                        } else {
                            showToast(String.format(getString(R.string.app_open_failed), data.getPackageName()));
                        }
                    }

                }, data.getName());
                break;
            default:
                break;
        }
    }


    private interface StatusCallback {
        public void onStatus(int status);
    }

    /**
     * Pairs one activity with one StatusCallback. Readiness needs all four of: device connected, a
     * non-null UDT manager, control link and data link.
     */
    private static class UdtReadyChecker {

        private ApkFileBaseActivity activity;
        private StatusCallback callback;
        private boolean showError = true;

        public UdtReadyChecker(ApkFileBaseActivity activity) {
            this.activity = activity;
        }

        boolean isReady() {
            return (this.activity.isDeviceConnected()
                    && this.activity.getUdtManager() != null
                    && this.activity.isCtrlConnected()
                    && this.activity.isDataConnected());
        }

        /**
         * Checks once immediately. If not ready, it posts itself to udtReadyHandler as msg.obj
         * with attempt counter arg1 = 1, 300 ms later.
         */
        void pollUdtReady() {
            if (isReady()) {
                Log.i(LOG_TAG, "udt has been ready");
                if (callback != null) {
                    callback.onStatus(UDT_READY);
                }
            } else {
                Message message = Message.obtain();
                message.obj = this;
                message.arg1 = 1;
                udtReadyHandler.sendMessageDelayed(message, 300);
            }
        }

        /**
         * The callback must be set before polling, because both the immediate path and the handler
         * call it.
         */
        void start(StatusCallback callback) {
            this.callback = callback;
            pollUdtReady();
        }
    }

    /**
     * Static handler shared by every checker; each message carries its own checker, so polls for
     * several opens can run side by side. Trace: the immediate check fails, then checks run at
     * about 300, 600, 900 and 1200 ms with arg1 1 to 4. arg1 1 to 3 reschedule, and a failure at
     * arg1 4 reports UDT_INVALID, so the wait lasts about 1.2 s.
     */
    private static Handler udtReadyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(LOG_TAG, "prepare handleMessage");
            UdtReadyChecker checker = (UdtReadyChecker) msg.obj;
            if (checker == null) {
                return;
            }
            if (checker.isReady()) {
                //已准备
                Log.i(LOG_TAG, "udt has been ready");
                checker.callback.onStatus(UDT_READY);
            } else if (msg.arg1 < 4) {
                //再等待300ms
                Message message = Message.obtain();
                message.obj = checker;
                message.arg1 = msg.arg1 + 1;
                udtReadyHandler.sendMessageDelayed(message, 300);
                Log.i(LOG_TAG, "udt not ready. waiting...");
            } else {
                //失败
                Log.i(LOG_TAG, "udt invalid");
                // On giving up, reports UDT_INVALID first, then picks the toast by whether the
                // device link itself is still up, and finally calls refresh.
                checker.callback.onStatus(UDT_INVALID);
                if (checker.showError) {
                    if (checker.activity.isDeviceConnected()) {
                        checker.activity.showToast(R.string.udt_connect_failed);
                    } else {
                        checker.activity.showToast(R.string.projection_failed_for_disconnect);
                    }
                }
                checker.activity.refresh();
            }
        }
    };

    /**
     * Runs hide() on a pool thread, so the version fetch does not block the UI.
     */
    protected class TvVersionCheckTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            hide();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
}
