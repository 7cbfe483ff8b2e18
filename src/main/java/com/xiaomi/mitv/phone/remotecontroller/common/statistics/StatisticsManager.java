/*
 * Collects remote-control usage counters, plus device and settings snapshots, and writes them as
 * one JSON report to an encrypted file. upload debounces requests on a shared Handler: each call
 * cancels the pending one. 300 ms later it stamps the end time and runs UploadTask on the
 * AsyncTask thread pool, which builds the report and writes it. The delayed runnable and the task
 * both proceed only while the uploading flag is set.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.statistics;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.socialtv.common.auth.SocialTvConfig;
import com.xiaomi.mitv.socialtv.common.storage.EncryptedFileStore;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsManager extends BaseStatistics {


    public static interface StatisticsManagerProvider {
        StatisticsManager get();
    }



    private EncryptedFileStore uploader;

    /**
     * Static, so removeCallbacksAndMessages(null) in upload cancels pending uploads posted by any
     * instance; it uses the Looper of the thread that initializes the class.
     */
    private static Handler handler = new Handler();

    /**
     * Gate checked when the delayed upload fires and again on the background thread before
     * writing.
     */
    private AtomicBoolean uploading;

    private String startTime;// 开始统计时间(timestamp)
    private String endTime; // 刷新数据时间(timestamp)
    private int keyCount;       // 按键次数
    private int touchCount;     // 触控次数
    private int sensorCount;    // 拍一拍次数
    private int rcimeCount;     // 遥控器键盘次数
    private int connectErrorCount; //连接失败次数
    /**
     * Static and refreshed by every buildReport call, so all instances share the latest snapshot.
     */
    private static JSONObject deviceInfo;  // 设备信息{model,android_version,device,miui}
    private JSONObject settings;    // 设置信息{shake,keyboard,volume,sensor}
    private Context context;

    private static final String TAG = "CommonStatisticsManager";

    public void countRcime() {
        rcimeCount ++;
    }


    public void markEndTime() {
        // Whole seconds since the epoch, e.g. 1427691654321 ms becomes "1427691654".
        endTime = String.valueOf(System.currentTimeMillis() / 1000);
    }

    private class UploadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Rechecked here because the flag may change between posting the task and its run.
            if (uploading.get()) {
                uploader.writeEncryptedFile("commonstat", buildReport(), "statistic");
            }

            return null;
        }
    }

    public void countSensor() {
        sensorCount ++;
    }

    /**
     * 收集设备机型信息
     */
    public static JSONObject collectDeviceInfo() {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("model", Build.MODEL);
            jsonObj.put("android_version", Build.VERSION.RELEASE);
            jsonObj.put("device", Build.DEVICE);
            jsonObj.put("miui", Build.VERSION.INCREMENTAL);
            // Cached in the static field as a side effect; on failure the previous cache is kept
            // and null is returned.
            deviceInfo = jsonObj;
        } catch (Exception e) {
            Log.e(TAG, "record device error: " + e.getMessage());
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * 收集设置信息
     *
     */
    private void collectSettings() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("shake", toInt(RcSettings.isVibratorEnabled(context)));
            jsonObj.put("keyboard", toInt(RcSettings.isImeEnabled(context)));
            jsonObj.put("volume", toInt(RcSettings.isVolumeEnabled(context)));
            jsonObj.put("sensor", toInt(RcSettings.isProjectEnabled(context)));
            // Replaced only when every put succeeds; otherwise the previous snapshot stays.
            settings = jsonObj;
        } catch (Exception e) {
            Log.e(TAG, "record setting error: " + e.getMessage());
        }
    }

    /**
     * @return json format result: {data:{start_time:1427691330,end_time:1427691654,xiaomiid:"xxx",key_count:10,touch_count:3,settings:{},device:{},connect_error_count:3}}
     */
    public String buildReport() {
        // Snapshots are refreshed first so each report reflects the current device and settings.
        collectDeviceInfo();
        collectSettings();

        // Returned as "" if any put throws a JSONException.
        String result = "";
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("device", getDeviceInfo());
            jsonData.put("settings", getSettings());
            jsonData.put("xiaomiid", getAccountId(context));
            jsonData.put("key_count", getKeyCount());
            jsonData.put("touch_count", getTouchCount());
            jsonData.put("sensor_count", getSensorCount());
            jsonData.put("rcime_count", getRcimeCount());
            jsonData.put("start_time", getStartTime());
            jsonData.put("end_time", getEndTime());
            jsonData.put("connect_error_count", getConnectErrorCount());
            JSONObject json = new JSONObject();
            json.put("data", jsonData);
            result = json.toString();
        } catch (JSONException e) {
            Log.i(TAG, "rget record message error: " + e.getMessage());
        }
        return result;
    }


    public void upload() {
        Log.i(TAG, "save");
        // Debounce: three calls within 300 ms produce one upload, run 300 ms after the last call.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (uploading.get()) {
                    markEndTime();
                    new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }, 300);
    }

    private String getStartTime() {
        return startTime;
    }

    private String getEndTime() {
        return endTime;
    }

    private JSONObject getSettings() {
        return settings;
    }

    private JSONObject getDeviceInfo() {
        return deviceInfo;
    }

    private int getConnectErrorCount() {
        return connectErrorCount;
    }

    private int getKeyCount() {
        return keyCount;
    }

    private int getTouchCount() {
        return touchCount;
    }

    private int getSensorCount() {
        return sensorCount;
    }

    private int getRcimeCount() {
        return rcimeCount;
    }

    public static String getAccountId(Context context) {
        String ret = SocialTvConfig.getInstance(context).getUserId();
        // A null user id becomes "" so the report carries a string instead of dropping the key.
        return ret == null ? "" : ret;
    }

    private int toInt(boolean state) {
        return state ? 1 : 0;
    }
}
