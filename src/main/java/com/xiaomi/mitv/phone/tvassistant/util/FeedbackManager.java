/*
 * Runs the in-app feedback channel from a lazily created singleton. queryMessages and postMessage
 * build request URLs and run a FeedbackTask on AsyncTask's thread pool. The task delivers a Bundle
 * to the caller's FeedbackCallback, where result is 1 with jsonContent, or 0 on failure.
 * dumpLogcat captures selected log tags for a few seconds into a gzip file for attachment.
 * getDeviceId and pollNewMessages share the "last_desire" preferences: the first stores the device
 * id, and the second stores the new-message count and broadcasts it.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.evlerio.util.CloudCrypto;
import com.evlerio.remotecontroller.phone.binder.ErrorState;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;
import com.fenrerex.assistant.network.HttpRequest;
import com.fenrerex.assistant.network.HttpResult;
import com.fenrerex.assistant.network.HttpTransport;
import com.fenrerex.assistant.network.RequestException;
import com.fenrerex.assistant.network.ResponseException;
import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackManager {
    public static String ACTION_NEW_FEEDBACK_MSG = "com.xiaomi.mitv.phone.tvassistant.action.NEW_FEEDBACK_MSG";

    private static String logTag = "FeedbackManager";
    private static FeedbackManager instance = null;
    private Context appContext;

    private long lastSendTime = 0;
    private String cachedDeviceId = null;
    private String cachedSign = null;
    private ErrorState errorReporter;

    private FeedbackManager() {
        appContext = MiTVAssistantApplication.getInstance()
                .getApplicationContext();
    }

    public static FeedbackManager getInstance() {
        if (instance == null) {
            instance = new FeedbackManager();
        }
        return instance;
    }

    /**
     * A null id is hashed as the empty string, so this never passes null to
     * CloudCrypto.toCacheKey.
     */
    private String encodeId(String id) {
        if (id == null) {
            id = "";
        }
        return CloudCrypto.toCacheKey(id);
    }

    /**
     * Requests the first page (start 1, page size 10) of messages relative to maxId. The task's
     * action is set to "queryMessage" so that the result Bundle identifies which request produced
     * it.
     */
    public FeedbackTask queryMessages(String deviceId, int maxId,
            FeedbackCallback callback) {
        String url = "https://feedback.assistant.example/get_message_list?";
        url += "did=" + deviceId;
        url += "&client="
                + MiTVAssistantApplication.getInstance()
                        .getApplicationContext().getApplicationInfo().packageName;
        int startIndex = 1;
        int pageSize = 10;
        url += "&max_id=" + maxId;
        url += "&start=" + startIndex;
        url += "&page_size=" + pageSize;

        FeedbackTask task = new FeedbackTask(callback);
        task.action = "queryMessage";
        task.setUrl(url);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }

    /**
     * The JSON body has msg, user, ver, and logname when a log name is given. ".gz" is appended to
     * logname, so pass the base name rather than the path returned by dumpLogcat. A null
     * logFileName throws on isEmpty. Because a body is set, the task sends a POST; action stays
     * "", so the result Bundle carries an empty action.
     */
    public FeedbackTask postMessage(String deviceId, String logFileName,
            String content, FeedbackCallback callback) {
        Log.d(logTag, "enter postMessage");
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String client = MiTVAssistantApplication.getInstance()
                .getApplicationContext().getApplicationInfo().packageName;
        JSONObject jsonObj = new JSONObject();
        try {
            String feedbackContent = content;
            jsonObj.put("msg", feedbackContent);
            jsonObj.put("user", "me");
            jsonObj.put("ver", 2);
            if (!logFileName.isEmpty()) {
                jsonObj.put("logname", logFileName + ".gz");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String post = jsonObj.toString();

        // The signature is the MD5 of "1.0" + package name + body JSON + the last five characters
        // of the millisecond timestamp. For a 13-digit timestamp, that is its final five digits.
        // The full timestamp goes in ts so the receiver can rebuild the same string.
        int startIndex = timeStamp.length() - 5;
        String checksum = "1.0" + client + post
                + timeStamp.substring(startIndex);
        String sign = CryptoUtil.md5(checksum);

        String url = "https://feedback.assistant.example/post_message?";
        url += "client=" + client;
        url += "&did=" + deviceId;
        url += "&sign=" + sign;
        url += "&v=" + "1.0";
        url += "&ts=" + timeStamp;

        FeedbackTask task = new FeedbackTask(callback);
        task.setUrl(url);
        task.setBody(post.getBytes());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return task;
    }

    /**
     * Returns the path of the gzipped log, or null when fileName is empty, the file cannot be
     * created, or compression fails. It blocks the calling thread for at least five seconds, so do
     * not call it on the main thread.
     */
    public String dumpLogcat(String fileName) {
        String logFilePath = null;

        if (!fileName.isEmpty()) {
            File logcatDir = new File("sdcard/MiTVA");
            if(!logcatDir.exists()) {
                logcatDir.mkdir();
            }
           
            boolean fileCreated = false;
            // Runs once in practice: either the file already exists or createNewFile is attempted.
            // A failure there returns null rather than looping.
            while (!fileCreated) {
                logFilePath = "sdcard/MiTVA/" + fileName;
                File logFile = new File(logFilePath);
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                        fileCreated = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e(logTag, "createfile failed");
                        return null;
                    }
                } else {
                    fileCreated = true;
                }
            }
           
           
            // logcat with -s silences every tag except those listed at debug level, and -f writes
            // straight to the file, so only these components' lines are captured.
            String[] progArray = { "logcat", "-v", "time", "-s", "-f",
                    logFilePath, "com.evlerio.mdnssd.listener.discovery.UpnpDiscovery:D",
                    "AirkanService:D", "BinderManager:D", "BinderInCloud:D",
                    "MDNSSDLSrv:D", "SDPFindDevice:D", "MDNSSDPOOLING:D",
                    "SDPClientThread:D", "MDNSSDLSrv:D", "mDNSSDListener:D",
                    "RCClientService:D", "RCClientThread:D", "RCCliThd-RECV:D",
                    "RCCliThd-SEND:D", "NoConnectedDevicePopup:D",
                    "ScanningDeviceActivityV42:D" };
            try {
                Log.e(logTag, "log to file start");
                Process logcatProg = Runtime.getRuntime().exec(progArray);
                Log.e(logTag, "log to file end");
                // The capture lasts five seconds, after which the logcat process is destroyed. The
                // file is then compressed even if the exec call failed, in which case it is
                // compressed empty.
                Thread.sleep(5 * 1000);
                logcatProg.destroy();

            } catch (IOException e) {
                Log.e(logTag, "logcat exception: " + e.toString());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            
            boolean gzFile = gzipFile(logFilePath, logFilePath + ".gz");
            if (gzFile) {
                return logFilePath + ".gz";
            }

        }
        return null;
    }

    /**
     * Copies byte by byte through buffered streams into a GZIP stream and returns true once both
     * streams are closed. Any I/O error is printed and the method returns false.
     */
    public static boolean gzipFile(String sourceFilePath, String destFilePath) {
        try {
            BufferedInputStream input = new BufferedInputStream(
                    new FileInputStream(sourceFilePath));
            BufferedOutputStream output = new BufferedOutputStream(
                    new GZIPOutputStream(new FileOutputStream(destFilePath)));

            int b;
            while ((b = input.read()) != -1) {
                output.write(b);
            }

            input.close();
            output.close();
            return true;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public interface FeedbackCallback {
        public void onResult(Bundle result);
    }

    /**
     * A single-use AsyncTask that carries one URL, an optional body and an action tag.
     * executeRequest runs off the main thread, and the callback receives the Bundle on the main
     * thread after completion or cancellation.
     */
    public class FeedbackTask extends AsyncTask<Void, Void, Bundle> {
        private byte[] body = null;
        private String url;
        private String action = "";
        private final FeedbackCallback callback;

        public FeedbackTask(FeedbackCallback callback) {
            this.callback = callback;
        }

        /**
         * Called after a normal delivery so the task drops its URL and body. The cancellation path
         * does not call it.
         */
        void clearState() {
            body = null;
            url = null;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            Log.i(logTag, "doInBackground");

            Bundle result = executeRequest();

            return result;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            deliverResult(result);
        }

        @Override
        protected void onCancelled(Bundle result) {
            deliverCancel(result);
        }

        protected void deliverResult(Bundle result) {
            callback.onResult(result);
            clearState();
        }

        protected void deliverCancel(Bundle result) {
            Log.i(logTag, "onCancelled");
            callback.onResult(result);
        }

        public void setUrl(String url) {
            Log.i(logTag, "feedback url: " + url);
            this.url = url;
        }

        /**
         * Chooses POST when a body is set or headers are present. The header table is always empty
         * here, so in practice postMessage sends POST and queryMessages sends GET. The response
         * stream is read to end of data as the default charset. Every failure yields result 0 with
         * the action still set, so callbacks should check result before reading jsonContent.
         */
        protected Bundle executeRequest() {
            Bundle result = new Bundle();
            try {
                Hashtable<String, String> header = new Hashtable<String, String>();
                HttpRequest request = new HttpRequest();
                request.setUrl(url);
                request.setHeaders(header);
                request.setBody(body);

                HttpTransport tray = new HttpTransport();
                try {
                    boolean usePost = false;
                    if (body != null || header.size() != 0) {
                        usePost = true;
                    }

                    HttpResult response = tray.execute(request, usePost);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int length;

                    while ((length = response.getInputStream().read(b, 0, 8192)) > 0) {
                        baos.write(b, 0, length);
                    }
                    String jsonContent = new String(baos.toByteArray());
                    response.getInputStream().close();
                    result.putInt("result", 1);
                    result.putString("jsonContent", jsonContent);
                    result.putString("action", action);
                } catch (RequestException e) {
                    result.putInt("result", 0);
                    result.putString("action", action);
                    errorReporter.setErrorCode(10000);
                    Log.e(logTag, e.getMessage(), e);
                } catch (ResponseException e) {
                    result.putInt("result", 0);
                    result.putString("action", action);
                    errorReporter.setErrorCode(10001);
                    Log.e(logTag, e.getMessage(), e);
                } catch (IOException e) {
                    result.putInt("result", 0);
                    result.putString("action", action);
                    errorReporter.setErrorCode(10002);
                    Log.e(logTag, e.getMessage(), e);
                }catch (Exception e) {
                    result.putInt("result", 0);
                    result.putString("action", action);
                    errorReporter.setErrorCode(10002);
                    Log.e(logTag, e.getMessage(), e);
                }
            } catch (Exception e) {
                result.putInt("result", 0);
                result.putString("action", action);
            }
            return result;
        }
    }

    /**
     * Tries three sources in order: the stored "deviceid", then the encoded hardware id, then a
     * random UUID. Only the UUID is written back. An encoded hardware id is not stored, so it is
     * recomputed on each call.
     */
    public String getDeviceId() {
        SharedPreferences prefs = MiTVAssistantApplication.getInstance()
                .getBaseContext()
                .getSharedPreferences("last_desire", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceid", "");
        
        if (deviceId.isEmpty()) {
            deviceId = encodeId(DeviceHelper.getDeviceId2(MiTVAssistantApplication
                    .getInstance().getBaseContext()));
            if (deviceId == null || deviceId.isEmpty()) {
                UUID uuid = UUID.randomUUID();
                deviceId = uuid.toString();
                MiTVAssistantApplication
                        .getInstance()
                        .getBaseContext()
                        .getSharedPreferences("last_desire",
                                Context.MODE_PRIVATE).edit()
                        .putString("deviceid", deviceId).commit();
            }
        }
        
        return deviceId;
    }
    
    /**
     * Queries messages after the stored lastMsgID, which defaults to 0. It stores the length of
     * the returned data array as newMsgCount and broadcasts that count to this app's own package
     * with ACTION_NEW_FEEDBACK_MSG. An empty array changes nothing.
     */
    public void pollNewMessages() {
        SharedPreferences prefs = MiTVAssistantApplication.getInstance()
                .getBaseContext()
                .getSharedPreferences("last_desire", Context.MODE_PRIVATE);
        int lastMsgID = prefs.getInt("lastMsgID", 0);
        
        queryMessages(getDeviceId(), lastMsgID, new FeedbackCallback() {
            @Override
            public void onResult(Bundle result) {
                if (result.containsKey("result")
                        && (result.getInt("result") == 1)) {
                    String jsonContent = result.getString("jsonContent");
                    try {
                        JSONObject jsonObject = new JSONObject(jsonContent);
                        if (jsonObject != null && jsonObject.has("data")) {
                            JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));
                            jsonObject.optInt("total");
                            
                            if (jsonArray != null && jsonArray.length() > 0) {
                                int newCount = jsonArray.length();
                                MiTVAssistantApplication.getInstance()
                                        .getBaseContext()
                                        .getSharedPreferences("last_desire",
                                                Context.MODE_PRIVATE).edit()
                                        .putInt("newMsgCount", newCount).commit();
                                
                                if (newCount > 0) {
                                    Intent newMsgIntent = new Intent(ACTION_NEW_FEEDBACK_MSG);
                                    newMsgIntent.setPackage(MiTVAssistantApplication.getInstance().getPackageName());
                                    newMsgIntent.putExtra("count", newCount);
                                    MiTVAssistantApplication.getInstance().getApplicationContext().sendBroadcast(newMsgIntent);
                                    Log.i(logTag, "send broadcast for new reply: " + newCount);
                                }
                            }
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Log.e(logTag, "query message error");
                }
            }
        });
    }
}
