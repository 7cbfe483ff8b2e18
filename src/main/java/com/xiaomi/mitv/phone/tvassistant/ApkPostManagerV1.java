/*
 * Queues apps to install on a device, gets a session id and verify code from it over HTTP, and
 * asks the user to type that code in a full-screen popup. After a match it uploads the queued
 * files one at a time as multipart POSTs and reports each result to the listener and to
 * statistics. The queue, the posting flag, sessionId and verifyCode are shared between main-thread
 * callbacks and background tasks, and posting keeps postApk from starting a second chain.
 * registerListener must set activityRef before a session reply arrives, because showVerifyDialog
 * and showToast dereference it.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evlerio.util.CloudCrypto;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AcodeInputWidget;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkPostManagerV1 {
    private static final String TAG = ApkPostManagerV1.class.getCanonicalName();
    private static ApkPostManagerV1 instance;

    /**
     * Held weakly so the process-wide singleton does not keep a finished activity alive.
     */
    private WeakReference<Activity> activityRef;
    private ApkPostProgressModel.ProgressCallback listener;

    private AcodeInputWidget inputWidget;
    private PopupWindow inputPopup;

    /**
     * The head element is the app being uploaded now. postApk swaps in a copy rather than adding
     * to the list in place.
     */
    private ArrayList<AppInfo.AppOverview> apps = new ArrayList<AppInfo.AppOverview>();
    /**
     * Set in onPreExecute and cleared in onPostExecute of GetSessionTask and AppPostTask, so it is
     * only changed on the main thread.
     */
    private boolean posting = false;
    /**
     * Given the listener through setCallback, started in uploadApk and stopped in notifyStatus;
     * getProgress reads it.
     */
    private ApkPostProgressModel uploadTracker = new ApkPostProgressModel(40 * 1024, 120);

    private String deviceIp = null;
    private String devicePort = "6095";
    private String devicePath = "phoneAppInstall";
    private String deviceId;
    private String sessionId = null;
    private String verifyCode = null;
    private Handler handler = new Handler();
    /**
     * While an upload is running, the clear is pushed back in five-minute steps, so the session is
     * never dropped mid-upload.
     */
    private Runnable clearSessionTask = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "try to clear sessionId");
            if (posting) {
                Log.d(TAG, "is posting, delay 5 min");
                handler.postDelayed(clearSessionTask, 1000 * 60 * 5);
            } else {
                Log.d(TAG, "clear sessionId");
                sessionId = null;
            }
        }
    };
    private Toast toast = null;
    /**
     * Button 1 confirms: a case-insensitive match closes the popup and starts uploading, and a
     * mismatch clears the inputs for another try. Any other button cancels, failing the whole
     * queue and asking the device to close its own dialog.
     */
    private DialogInterface.OnClickListener inputClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(TAG, "onClick which: " + which);
            if (which == 1) {
                String input = inputWidget.getACode();
                // Not null here, because the popup is only first shown after GetSessionTask found
                // both a session id and a verify code.
                if (verifyCode.equalsIgnoreCase(input)) {
                    closeInputDialog();
                    // Passing true makes the task close the device dialog on the background thread
                    // before uploading.
                    new AppPostTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showVerifyDialog();
                }

            } else {
                sessionId = null;
                updateApkStatus(false);
                closeInputDialog();
                new CloseSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    };

    private ApkPostManagerV1() {
        Log.d(TAG, "ApkPostManagerV1 create");
    }

    public static ApkPostManagerV1 getInstance() {
        if (instance == null) {
            instance = new ApkPostManagerV1();
        }
        return instance;
    }

    /**
     * Removing the pending clear first keeps a single timer. A session set at minute 0 and set
     * again at minute 10 is cleared at minute 25, not 15.
     */
    public void setSessionId(String id) {
        Log.d(TAG, "setSessionId: " + (id != null ? "<set>" : "null"));
        sessionId = id;
        // clear session after 15 minutes
        handler.removeCallbacks(clearSessionTask);
        handler.postDelayed(clearSessionTask, 1000 * 60 * 15);
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops any pending clearSessionTask or hideSoftInput runnables.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Called from GetSessionTask.doInBackground, so the blocking fetch stays off the main thread.
     */
    private void requestSessionId() {
        String urlStr = "http://" + deviceIp + ":" + devicePort + "/" + devicePath + "?query=getSessionId";
        Log.d(TAG, "getSessionId url: " + urlStr);
        JSONObject mainObject = CloudCrypto.fetchJson(urlStr);
        parseSessionResponse(mainObject);
    }

    /**
     * A finishing activity gets nothing. A popup already on screen just has its inputs cleared,
     * which is the retry path after a wrong code. Otherwise a new focusable popup the size of the
     * display is built and the activity's bottom bar is hidden.
     */
    private void showVerifyDialog() {
        Log.d(TAG, "startOrClearVerifyDialogue");
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        else if (activity.isFinishing()) {
            Log.d(TAG, "activity is finishing, return");
        }
        else if (inputPopup != null && inputPopup.isShowing()) {
            inputWidget.clearInputs();
        } else {
            inputWidget = (AcodeInputWidget) View.inflate(
                    activity.getApplicationContext(),
                    R.layout.widget_acode_input, null);
            inputWidget.setDialogClickListener(inputClickListener);
            Display localDisplay = activity.getWindowManager()
                    .getDefaultDisplay();
            Point localPoint = new Point();
            localDisplay.getSize(localPoint);
            inputPopup = new PopupWindow(inputWidget, localPoint.x,
                    localPoint.y, true);
            inputPopup.showAtLocation(activity.getWindow().getDecorView(),
                    Gravity.CENTER, 0, 0);
            ((CheckConnectingMilinkActivity) activity).hideBottomFloatingBar();
        }
    }

    private void parseSessionResponse(JSONObject mainObject) {
        // Cleared first, so a null reply or a missing session_id leaves no session. If session_id
        // is present but verify_code is missing, sessionId stays set and verifyCode keeps its
        // earlier value.
        sessionId = null;
        if (mainObject == null) {
            Log.d(TAG, "getSessionFromResponse:　mainObject is null");
        } else {
            Log.d(TAG, "getSessionFromResponse mainObject received");
            try {
                String id = mainObject.getString("session_id");
                setSessionId(id);
                verifyCode = mainObject.getString("verify_code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the head of the queue. getIconUrl is used as the local file path for both the
     * FileName header and the file read, and the package name becomes the multipart filename. It
     * returns the HTTP status code, or -1 if any step throws.
     */
    private int uploadApk() {
        AppInfo.AppOverview app = apps.get(0);
        String urlStr = "http://" + deviceIp + ":" + devicePort + "/" + devicePath
                + "?session=" + sessionId;
        int response = -1;
        Log.d(TAG, "AppPostTask postApk: " + app.getIconUrl() + " urlStr: http://" + deviceIp + ":" + devicePort
                + "/" + devicePath);
        try {
            URL url = new URL(urlStr);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setReadTimeout(10000);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Accept","text/*");
            httpURLConnection.addRequestProperty("FileName", app.getIconUrl());
            httpURLConnection.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=--------httpPostFromPhone");
            DataOutputStream dataOutputStream = new DataOutputStream(
                    httpURLConnection.getOutputStream());
            // The body boundary is "--" plus the boundary declared in Content-Type, and the
            // closing line adds "--" at the end as multipart requires.
            dataOutputStream.writeBytes("--"
                    + "--------httpPostFromPhone"
                    + "\r\n");
            dataOutputStream.writeBytes("Content-Disposition: form-data;name=\"Filedata\"; filename=\"");
            dataOutputStream.write(app.getPackageName().getBytes("UTF-8"));
            dataOutputStream.writeBytes("\"" + "\r\n");
            dataOutputStream.writeBytes("\r\n");
            // Progress tracking starts before the file bytes are written.
            uploadTracker.beginUpdate(app);
            FileInputStream fileInputStream = new FileInputStream(
                    app.getIconUrl());
            byte[] bytes = new byte[1024];
            int count = fileInputStream.read(bytes);
            while (count != -1) {
                dataOutputStream.write(bytes, 0, count);
                count = fileInputStream.read(bytes);
            }
            dataOutputStream.writeBytes("\r\n");
            dataOutputStream.writeBytes("--"
                    + "--------httpPostFromPhone" + "--"
                    + "\r\n");
            fileInputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();
            // Blocks until the device answers, within the 10-second read timeout.
            response = httpURLConnection.getResponseCode();
            Log.d(TAG, "post reponse code: " + response);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Success notifies only the head app. Failure empties the queue and notifies every app in it,
     * so onPostExecute finds nothing left and the chain stops. With no listener, nothing is
     * notified and the queue is left as it was.
     */
    private void updateApkStatus(boolean success) {
        Log.d(TAG, "updateApkStatus: " + success);
        if (listener != null && !apps.isEmpty()) {
            AppInfo.AppOverview app = apps.get(0);
            if (success) {
                notifyStatus(success, app);
            }
            else {
                ArrayList<AppInfo.AppOverview> array = new ArrayList<AppInfo.AppOverview>();
                array.addAll(apps);
                apps.clear();
                for (AppInfo.AppOverview a : array) {
                    notifyStatus(false, a);
                }
            }
        }
    }

    /**
     * The device address and id are overwritten for the whole queue. A chain is started only when
     * none is running; otherwise the running AppPostTask takes the new app when it finishes with
     * the current one.
     */
    public void postApk(AppInfo.AppOverview app, String ip, String deviceId) {
        Log.d(TAG, "*****postApk*****: apk: " + app.getIconUrl() + " connectionIp: " + ip);
        deviceIp = ip;
        this.deviceId = deviceId;
        ArrayList<AppInfo.AppOverview> array = new ArrayList<AppInfo.AppOverview>();
        array.addAll(apps);
        array.add(app);
        apps = array;

        if (!posting) {
            if (sessionId == null) {
                Log.d(TAG, "mSessionId == null, try to get session");
                new GetSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new AppPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Returns the live list, which later postApk calls replace and AppPostTask changes.
     */
    public ArrayList<AppInfo.AppOverview> getApps() {
        return apps;
    }

    public void registerListener(CheckConnectingMilinkActivity activity,
            ApkPostProgressModel.ProgressCallback l) {
        // A null activity keeps the earlier reference instead of clearing it.
        if (activity != null) {
            activityRef = new WeakReference<Activity>(activity);
        }
        listener = l;
        uploadTracker.setCallback(l);
    }

    public void unregisterListener() {
        if (activityRef != null) {
            activityRef.clear();
        }
        listener = null;
        uploadTracker.setCallback((ApkPostProgressModel.ProgressCallback) null);
    }

    private void notifyStatus(boolean success, AppInfo.AppOverview app) {
        // The tracker is stopped even without a listener, but the statistics report is only sent
        // when a listener exists.
        uploadTracker.stopUpdate();
        if (listener != null) {
            Log.d(TAG, "onStatusUpdate: " + app.getIconUrl() + " installSucceed: " + success);
            listener.onResult(success, app);
            reportInstallResult(success, app);
        }
    }

    private void reportInstallResult(boolean success, AppInfo.AppOverview app) {
        AssistantStatistics statistics = AssistantStatistics.getAppVersion();
        Log.d(TAG, "installSucceed: " + success + " mDeviceId: " + deviceId + " apk: " + app.getName());
        statistics.reportRemoteInstall(app.getName(), deviceId, success);
    }

    public int getProgress() {
        return uploadTracker.getCurLength();
    }

    /**
     * On failure, all queued apps fail and a toast is shown. On success the popup opens while
     * posting is already false, so a postApk call during the popup finds sessionId set and starts
     * AppPostTask directly.
     */
    private class GetSessionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "GetSessionTask onPreExecute");
            posting = true;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "GetSessionTask doInBackground");
            requestSessionId();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d(TAG, "GetSessionTask onPostExecute");
            posting = false;
            if (sessionId == null || verifyCode == null) {
                Log.d(TAG, "error: can't get session or verify code");
                updateApkStatus(false);
                showToast("出问题了，请重启盒子或者升级盒子");
            } else {
                showVerifyDialog();
            }
        }
    }

    private void closeInputDialog() {
        Log.d(TAG, "closeInputDialogue");
        inputPopup.dismiss();
        hideSoftInput();
    }

    private void hideSoftInput() {
        // Runs 50 ms after the popup is dismissed, and only if the decor view still has a window
        // token.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    View localView = activity.getWindow().peekDecorView();
                    if (localView != null && localView.getWindowToken() != null) {
                        ((InputMethodManager) activity.getSystemService("input_method")).
                                hideSoftInputFromWindow(localView.getWindowToken(), 0);
                    }
                }
            }
        }, 50);
    }

    private void closeSessionDialog() {
        String urlStr = "http://" + deviceIp + ":" + devicePort
                + "/" + devicePath + "?query=closeSessionDialogue";
        Log.d(TAG, "closeSessionDialogue url: " + urlStr);
        // The reply is ignored; this is only called from background tasks.
        CloudCrypto.fetchJson(urlStr);
    }

    private class CloseSessionTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "CloseTVDialogueTask doInBackground");
            closeSessionDialog();
            return null;
        }
    }

    /**
     * Each task uploads the head app, removes it and starts a new task while apps remain, so
     * uploads run one after another.
     */
    private class AppPostTask extends AsyncTask<Void, Void, Integer> {

        private boolean closeSessionFirst = false;
        /**
         * Stays false when the queue is empty or no device IP is set; then no result is reported,
         * but the head is still removed.
         */
        private boolean attempted = false;

        public AppPostTask(boolean b) {
            closeSessionFirst = b;
        }

        public AppPostTask() {
            closeSessionFirst = false;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            Log.d(TAG, "AppPostTask doInBackground: " + closeSessionFirst);
            if (closeSessionFirst) {
                closeSessionDialog();
            }
            int response = -1;
            if (!apps.isEmpty() && deviceIp != null) {
                attempted = true;
                response = uploadApk();
                if (response == HttpURLConnection.HTTP_OK) {
                    try {
                        // After a 200 reply the task waits 15 seconds before reporting, and
                        // posting stays true during that time.
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return response;
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "AppPostTask onPreExecute");
            posting = true;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            Log.d(TAG, "AppPostTask onPostExecute");
            posting = false;
            if (attempted) {
                if (integer == HttpURLConnection.HTTP_OK) {
                    updateApkStatus(true);
                } else {
                    // Clearing the session makes the next postApk ask for a new session and a new
                    // code. updateApkStatus(false) has already emptied the queue.
                    sessionId = null;
                    updateApkStatus(false);
                }
            }
            if (!apps.isEmpty()) {
                apps.remove(0);
            }
            if (!apps.isEmpty()) {
                new AppPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * One Toast is reused. On first use it is created and shown, and later calls change its text,
     * showing it again only when it is not on screen.
     */
    public void showToast(String msg) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
            toast.show();
        }
        if (toast.getView().isShown()) {
            toast.setText(msg);
        } else {
            toast.setText(msg);
            toast.show();
        }
    }
}
