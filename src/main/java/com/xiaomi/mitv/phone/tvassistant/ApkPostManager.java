/*
 * Uploads APK files to a host one at a time and reports each result to an attached activity's
 * callback and to install statistics. postApk adds an app to pendingApps and, if no task is
 * running, starts an AppCheckSessionTask that asks the host whether sessionId is accepted. A 200
 * reply starts AppPostTask, which POSTs the head of the queue as multipart data. A 408 reply opens
 * a code-input popup whose confirm button re-runs the check. After each upload the head is removed
 * and the chain repeats until the queue is empty, while ApkPostProgressModel reports timed
 * progress. attach must be called before any popup or toast, because both dereference activityRef.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.evlerio.util.CloudCrypto;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AcodeInputWidget;
import com.xiaomi.mitv.phone.tvassistant.util.JsonResultParser;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ApkPostManager {

    private static final String TAG = ApkPostManager.class.getCanonicalName();
    private static ApkPostManager instance;
    private WeakReference<Activity> activityRef;
    private ApkPostProgressModel.ProgressCallback progressListener;
    private String host;
    private String port;
    private String path;
    private String sessionId;
    /**
     * The head (index 0) is the app being checked or uploaded. postApk swaps in a new copy of the
     * list, while other methods remove from or clear the current list in place.
     */
    private ArrayList<AppInfo.AppOverview> pendingApps;
    /**
     * True from a task's onPreExecute to its onPostExecute. While it is set, postApk only queues,
     * and a dialog click just closes the popup.
     */
    private boolean posting;
    private String deviceId;
    private PopupWindow popupWindow;

    /**
     * Simulated progress advances 40960 bytes every 120 ms, which is about 341 KB per second,
     * whatever the real transfer speed.
     */
    private ApkPostProgressModel progressModel = new ApkPostProgressModel(1024 * 40, 120);
    private AcodeInputWidget inputWidget;
    private Handler handler;
    private Toast toast;

    /**
     * which == 1 is the confirm button and any other value cancels. Both are ignored while a task
     * is running.
     */
    private DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(TAG, "onClick which: " + which);
            if (posting) {
                Log.d(TAG, "is posting, click is invalid");
                dismissVerifyDialog();
            } else {
                if (which == 1) {
                    sessionId = inputWidget.getACode();
                    // An empty code becomes the literal "null", the same value the constructor
                    // sets, so the query always carries a session value.
                    if (TextUtils.isEmpty(sessionId)) sessionId = "null";
                    new AppCheckSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    dismissVerifyDialog();
                    // Cancelling closes the TV-side dialog in the background, then reports
                    // failure, which empties the whole queue.
                    new CloseTvDialogueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // 取消激活弹框
                    reportPostResult(false);
                }
            }
        }
    };

    /**
     * new Handler() binds to the Looper of the thread that first calls getInstance, so that thread
     * must have one (normally the main thread) for the delayed toasts and keyboard hiding.
     */
    private ApkPostManager() {
        pendingApps = new ArrayList<AppInfo.AppOverview>();
        handler = new Handler();
        posting = false;
        host = null;
        port = "6095";
        path = "phoneAppInstallV2";
        sessionId = "null";
        toast = null;
        Log.d(TAG, "ApkPostManagerV2 create");
    }

    /**
     * Created lazily on first call, with no locking.
     */
    public static ApkPostManager getInstance() {
        if (instance == null) {
            instance = new ApkPostManager() ;
        }

        return instance ;
    }

    /**
     * host and deviceId are overwritten on every call and apply to every queued app. When a chain
     * is already running, the new app is picked up once AppPostTask finishes the current head.
     */
    public void postApk(AppInfo.AppOverview appOverview, String host, String deviceId) {
        Log.d(TAG, "postApk ");
        this.host = host;
        this.deviceId = deviceId;
        ArrayList<AppInfo.AppOverview> temp = new ArrayList<AppInfo.AppOverview>();
        temp.addAll(pendingApps);
        temp.add(appOverview);
        pendingApps = temp;
        if (!posting) {
            new AppCheckSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private int checkSessionId() {
        String queryCheckSessionUrl = "http://" + host + ":" + port + "/" + path + "?query=checkSessionId&session=" + sessionId;
        Log.d(TAG,"checkSessionId url: " + queryCheckSessionUrl);
        return JsonResultParser.parseStatus(doHttpGet(queryCheckSessionUrl));
    }

    /**
     * Returns null when no stream could be opened or the body is not valid JSON. Read errors keep
     * whatever text was read before them.
     */
    public static JSONObject doHttpGet(String url) {
        InputStream is = openHttpStream(url);
        JSONObject jsonobj = null;
        StringBuilder sb = new StringBuilder();

        if (is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = null;

            try {
                while ((line = reader.readLine()) != null) {
                    {
                        // Lines are trimmed and joined without separators, so the JSON text loses
                        // its line breaks and indentation.
                        sb.append(line.trim());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.i(TAG, "doHttpGet data: " + sb.toString());
            try {
                jsonobj = new JSONObject(sb.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return jsonobj;
    }

    /**
     * Connect timeout is 5 s and read timeout 10 s. Returns null when the request throws
     * IOException or the response has no entity.
     */
    public static InputStream openHttpStream(String url){
        InputStream is = null;
        HttpClient httpClient = null;

        try {
            BasicHttpParams params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 10000);
            httpClient = new DefaultHttpClient(params);

            HttpGet httpget = new HttpGet(url);

            HttpResponse httpResponse = httpClient.execute(httpget);
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                // BufferedHttpEntity reads the whole body into memory, so the content does not
                // depend on the connection that is shut down in the finally block.
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
                is = bufHttpEntity.getContent();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }

                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return is;
    }

    /**
     * Runs the session check off the UI thread. posting is set and cleared on the UI thread around
     * the network call.
     */
    private class AppCheckSessionTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "AppCheckSessionTask onPreExecute");
            posting = true;
        }

        @Override
        protected void onPostExecute(final Integer status) {
            Log.d(TAG, "AppCheckSessionTask onPostExecute");
            posting = false;

            // 200 starts the upload. 408 shows the popup, or clears its inputs if it is already
            // shown. Any other status, including -1 from doInBackground, closes the popup, shows a
            // toast 150 ms later and fails every queued app.
            if (200 == status.intValue()) {
                dismissVerifyDialog();
                new AppPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (408 == status.intValue()) {
                showVerifyDialog();
            } else {
                dismissVerifyDialog();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 1012 selects the too-many-retries message; every other code gets the
                        // generic restart message.
                        if (1012 == status.intValue()) {
                            showToast("重试太多次，请过24小时以后再试");
                        } else {
                            showToast("出错了，请重启本应用并把电视盒子断电重启再试");
                        }
                    }
                }, 150);
                reportPostResult(false);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.d(TAG, "ApkCheckSessionTask doInBackground");
            // -1 means nothing is queued or no host is set, which lands in the error branch.
            return (!pendingApps.isEmpty() && host != null) ? checkSessionId() : -1;
        }
    }

    private class AppPostTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "AppPostTask onPreExecute");
            posting = true;
        }

        @Override
        protected void onPostExecute(Integer status) {
            Log.d(TAG, "AppPostTask onPostExecute");
            posting = false;
            // The isEmpty check is needed because a failed report clears the queue before the head
            // would be removed here.
            if (host != null) {
                reportPostResult(200 == status.intValue());
            }
            if (!pendingApps.isEmpty()) {
                pendingApps.remove(0);
            }
            if (!pendingApps.isEmpty()) {
                // Continues the chain with a fresh session check for the next queued app, reusing
                // the sessionId already accepted.
                new AppCheckSessionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Log.d(TAG, "AppPostTask doInBackground");
            int status = -1;
            if(!pendingApps.isEmpty() && host != null) {
                // After a 200 the background thread sleeps 15 s before finishing. posting stays
                // true during that time, so new postApk calls only queue.
                if ((status = uploadApk()) == 200) {
                    try {
                        Thread.sleep(15000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            return status;
        }
    }

    private class CloseTvDialogueTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "CloseTVDialogueTask doInBackground");
            closeTvDialogue();
            return null;
        }
    }

    /**
     * Sends the head app as one multipart part. The value from getIconUrl is used both as the
     * local file path and as the FileName header, and the package name goes in the part's
     * filename. Any exception leaves the result at -1.
     */
    private int uploadApk() {
        AppInfo.AppOverview curApk = pendingApps.get(0);

        String urlStr = "http://" + host + ":" + port + "/" + path + "?session=" + sessionId;
        Log.d(TAG, "AppPostTask postApk: " + curApk.getIconUrl() + " urlStr: " + urlStr);
        int status = -1;
        try {

            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Zero selects the default chunk length, so the body streams without a Content-Length.
            conn.setChunkedStreamingMode(0);
            conn.setUseCaches(false);

            final String boundContent = "--------httpPostFromPhone";
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Accept", "text/*");
            conn.addRequestProperty("FileName", curApk.getIconUrl());
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary="
                    + boundContent);
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + boundContent + "\r\n");
            dos.writeBytes("Content-Disposition: form-data;name=\"Filedata\"; filename=\"");
            // Written as UTF-8 bytes because writeBytes keeps only the low byte of each char.
            dos.write(curApk.getPackageName().getBytes("UTF-8"));
            dos.writeBytes("\"" + "\r\n");
            dos.writeBytes("\r\n");
            // Simulated progress starts before the file bytes are written and runs on its own
            // timer, not on the bytes actually sent.
            progressModel.beginUpdate(curApk);
            FileInputStream fis = new FileInputStream(curApk.getIconUrl());
            byte[] buffer = new byte[1024];
            int count = 0;
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + boundContent + "--" + "\r\n");
            fis.close();

            dos.flush();
            dos.close();
            status = conn.getResponseCode();
            Log.d(TAG, "post apk reponse code: " + status);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Does nothing without a listener or with an empty queue. Success reports only the head, which
     * AppPostTask removes. Failure snapshots the queue, clears it so the chain stops, then reports
     * every snapshotted app as failed.
     */
    private void reportPostResult(boolean succeed) {
        if (progressListener != null && !pendingApps.isEmpty()) {
            AppInfo.AppOverview curApk = pendingApps.get(0);
            if (succeed) {
                notifyResult(true, curApk);
            } else {
                ArrayList<AppInfo.AppOverview> temp = new ArrayList<AppInfo.AppOverview>();
                temp.addAll(pendingApps);
                //如果失败，清0
                pendingApps.clear();
                for (AppInfo.AppOverview apk : temp) {
                    notifyResult(false, apk);
                }
            }
        }
    }

    /**
     * Runs on a background thread through CloseTvDialogueTask. The fetched result is ignored.
     */
    private void closeTvDialogue() {

        String url = "http://" + host + ":" + port + "/" + path +"?query=closeSessionDialogue";
        Log.d(TAG, "closeSessionDialogue url: " + url);
        CloudCrypto.fetchJson(url);

    }

    /**
     * Requires attach to have set activityRef, and the activity must be a
     * CheckConnectingMilinkActivity because of the cast below. Nothing is shown while the activity
     * is finishing.
     */
    private void showVerifyDialog() {
        Log.d(TAG, "startOrClearVerifyDialogue");
        Activity activity = activityRef.get();
        if (activity != null) {
            if (activity.isFinishing()) {
                Log.d(TAG, "activity is finishing, return");
            } else if (popupWindow != null && popupWindow.isShowing()) {
                Log.d(TAG, "dialogue is showing, clear input");
                inputWidget.clearInputs();
            } else {
                inputWidget = (AcodeInputWidget) View.inflate(
                        activity.getApplicationContext(), R.layout.widget_acode_input, null);
                inputWidget.setDialogClickListener(clickListener);

                Point screenSize = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
                // Full-screen and focusable, so the code input can receive keyboard focus.
                popupWindow = new PopupWindow(inputWidget, screenSize.x, screenSize.y, true);
                popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                // 密码框展示的时候，隐藏底部标签栏
                ((CheckConnectingMilinkActivity) activity).hideBottomFloatingBar();
            }
        }
    }

    private void dismissVerifyDialog() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        // Deferred 50 ms, and skipped if the activity is gone or its decor view has no window
        // token.
        handler.postDelayed(new Runnable() {
            public void run() {
                Activity activity = activityRef.get();
                if (activity != null) {
                    View view = activity.getWindow().peekDecorView();
                    if (view != null && view.getWindowToken() != null) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);// 隐藏键盘
                    }
                }
            }
        }, 50);
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<AppInfo.AppOverview> getPendingApps() {
        return pendingApps;
    }

    /**
     * A null activity keeps the previous reference. The callback is shared with the progress
     * model.
     */
    public void attach(CheckConnectingMilinkActivity activity, ApkPostProgressModel.ProgressCallback callback) {
        if (activity != null) {
            activityRef = new WeakReference<Activity>(activity);
        }
        progressListener = callback;
        progressModel.setCallback(progressListener);
    }

    /**
     * After detach, activityRef.get() returns null, so showToast and hideKeyboard return early and
     * no results are reported.
     */
    public void detach() {
        if (activityRef != null)
            activityRef.clear();
        progressListener = null;
        progressModel.setCallback(null);
    }

    /**
     * This is simulated byte progress from the timer thread, not confirmed upload progress.
     */
    public int getProgress() {
        return progressModel.getCurLength();
    }

    /**
     * A single Toast is reused: the first call creates and shows it. Later calls update the text
     * and call show again only if the toast is not currently visible.
     */
    public void showToast(String text) {
        Activity activity = activityRef.get();
        if (null == activity) return;
        if (toast == null) {
            toast = Toast.makeText(activity.getApplicationContext(), text, Toast.LENGTH_SHORT);
            toast.show();
        }
        if (toast.getView().isShown()) {
            toast.setText(text);
        } else {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * The progress thread is stopped even with no listener. Callback and statistics run only when
     * a listener is attached.
     */
    private void notifyResult(boolean succeed, AppInfo.AppOverview apk) {
        progressModel.stopUpdate();
        if (progressListener != null) {
            progressListener.onResult(succeed, apk);
            recordInstall(succeed, apk);
        }
    }

    private void recordInstall(boolean succeed, AppInfo.AppOverview apk) {
        AssistantStatistics  asStatistics = AssistantStatistics.getAppVersion();
        Log.d(TAG, "installSucceed: " + succeed + " mDeviceId: " + deviceId + " apk: " + apk.getName());
        asStatistics.reportRemoteInstall(apk.getName(), deviceId, succeed);
    }

}
