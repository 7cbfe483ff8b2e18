/*
 * Asks a TV on the local network for its system-clean report, turns it into a score and a readable
 * size, and tells the caller whether cleaning is suggested. requestCleanInfo captures the selected
 * device's protocol version and MAC, then fetchCleanInfo runs on a new thread: an HTTP GET on port
 * 6095, readResponseJson, then handleCleanInfo. handleCleanInfo fires the callback on that worker
 * thread and records the clean time. Clean times live in a static map keyed by device id and are
 * stored in SharedPreferences as a JSON array. Call loadLastCleanTimes before shouldClean so the
 * map holds the saved times; shouldClean checks the version and a three-day interval.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.MiTVAssistantApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CleanInfoManager {
    public interface CleanInfoCallback {
        void onCleanInfo(boolean isSuggested, int score, int cleanCount, String cleanSize, String id);
    }

    private static String START_APP_URL_FORMAT = "http://%s:6095/controller?action=startapp&&type=packagename&packagename=%s";
    private static String SYSTEM_CLEAN_URL_FORMAT = "http://%s:6095/generalA?action=systemCleanInfo";

    /**
     * Three days in milliseconds (24 * 3600 * 1000 * 3 = 259,200,000), which still fits in int
     * because the factors are multiplied as int before being widened.
     */
    private static long CLEAN_INTERVAL_MS = 24 * 3600 * 1000 * 3;

    private Activity activity;
    private CleanInfoCallback callback;
    /**
     * A response score strictly below this value marks cleaning as suggested in the callback.
     */
    private int scoreThreshold = 80;

    /**
     * Keeps its default of 100 until handleCleanInfo parses a successful response; every parsed
     * field falls back to 0 when its key is absent.
     */
    private int score = 100;
    private int systemCache = 0;
    private int residualSize = 0;
    private int cacheSize = 0;
    private int advSize = 0;
    private int itemCount = 0;
    private int size = 0;

    /**
     * Filled by handleCleanInfo: the item count and the byte total handed to the callback after
     * formatting.
     */
    private int cleanCount = 0;
    private long totalSize = 0;
    private String deviceId;
    private String milinkVersion;
    
    /**
     * The activity must be a MilinkActivity, because requestCleanInfo casts it to one and would
     * otherwise throw ClassCastException.
     */
    public CleanInfoManager(Activity activity, CleanInfoCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void requestCleanInfo() {
        // With no selected device the method returns before starting a thread, so the callback is
        // never called. deviceId is captured here so that handleCleanInfo can tag the result and
        // record the clean time for this device.
        final ParcelDeviceData device = ((MilinkActivity) activity).getSelectedDevice();
        if (null != device) {
            milinkVersion = device.protVerText;
            deviceId = device.mac;
            Log.d("CleanInfoManager", "milinkVer: " + device.protVerText);
        } else {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Log.i("CleanInfoManager", "to get clean info");
                fetchCleanInfo(device.address);
            }
        }.start();
    }
    
    /**
     * Maps device id (the device MAC from requestCleanInfo) to the last clean time in epoch
     * milliseconds. It is static, so every instance shares it.
     */
    private static Map<String, Long> lastCleanTimes = new HashMap<String, Long>();
    /**
     * Guards loadLastCleanTimes so the stored times are read into the map only once per process.
     */
    private static boolean timesLoaded = false;

    /**
     * Returns false for a null or empty version and for versions below the threshold. A version
     * string that is not numeric makes Integer.valueOf throw NumberFormatException. For a device
     * id with no record it returns true.
     */
    public static boolean shouldClean(String ver, String id) {
        boolean result = false;
        if (ver == null || ver.isEmpty()) {
            result = false;
        } else {
            int version = Integer.valueOf(ver).intValue();
            if (version < 16777497) {
                result = false;
            } else {
                if (lastCleanTimes.keySet().contains(id)) {
                    long lastCleanTime = lastCleanTimes.get(id).longValue();
                    long timeElapsed = System.currentTimeMillis() - lastCleanTime;
                    // Math.abs makes a stored time in the future count as elapsed as well: a
                    // record 4 days ahead gives -4 days, which has an absolute value above 3 days,
                    // so the result is true.
                    result = Math.abs(timeElapsed) > CLEAN_INTERVAL_MS;
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Any failure is caught and only printed. This includes connect or read errors, a non-200
     * status, and the NullPointerException that handleCleanInfo raises when readResponseJson
     * returns null. In each of these cases no callback is made.
     */
    private void fetchCleanInfo(String ip) {
        String url = String.format(SYSTEM_CLEAN_URL_FORMAT, ip);
        Log.d("CleanInfoManager", "systemCleanInfo: " + url);

        try {
            HttpURLConnection urlConn = (HttpURLConnection) new URL(url).openConnection();
            urlConn.setRequestMethod("GET");
            urlConn.setDoInput(true);
            urlConn.setDoOutput(false);
            urlConn.setReadTimeout(10 * 1000);
            urlConn.setConnectTimeout(15 * 1000);
            urlConn.connect();

            int responseCode = urlConn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {
                JSONObject responseJson = readResponseJson(urlConn);
                handleCleanInfo(responseJson);
            } else {
                Log.d("CleanInfoManager", "systemCleanInfo responseCode is not ok: " + responseCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole body in 1 KB chunks into baos through the ResetOutputStream wrapper and
     * parses it as one JSON object. If reading or parsing fails, the buffer is reset and null is
     * returned. The input stream is closed in the finally block in both cases.
     */
    private JSONObject readResponseJson(HttpURLConnection conn) {
        BufferedInputStream input = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ResetOutputStream rBaos = new ResetOutputStream(baos);
        try {
            input = new BufferedInputStream(conn.getInputStream(), 8192);

            byte[] buffer = new byte[1024];
            int length;

            while ((length = input.read(buffer, 0, 1024)) > 0) {
                rBaos.write(buffer, 0, length);
            }

            JSONObject responseJson = new JSONObject(baos.toString());
            return responseJson;
        } catch (Exception e) {
            e.printStackTrace();
            rBaos.reset2();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * The outer object must carry request_result 200 and a request_result_string. That field is
     * itself a JSON-encoded string, so it is parsed a second time.
     */
    private void handleCleanInfo(JSONObject info) {
        Log.d("CleanInfoManager", "getCleanInfoFromResponse: " + info.toString());

        int requestResult = info.optInt("request_result");
        if (requestResult != 200) {
            Log.e("CleanInfoManager", "get clean info error: " + requestResult);
            return;
        }

        if (!info.has("request_result_string")) {
            Log.e("CleanInfoManager", "get clean info error: " + info.toString());
            return;
        }

        try {
            JSONObject request_result_string = new JSONObject(
                    info.optString("request_result_string"));
            score = request_result_string.optInt("score");
            systemCache = request_result_string.optInt("systemcache");
            residualSize = request_result_string.optInt("residual");
            cacheSize = request_result_string.optInt("cache");
            advSize = request_result_string.optInt("adv");

            itemCount = request_result_string.optInt("count");
            size = request_result_string.optInt("size");

            // Two response shapes are handled. If the systemcache key is present, 10 is taken off
            // the score, the count is 0, and the size is the sum of the four categories. For
            // example, a score of 85 becomes 75, which is below 80, so cleaning is suggested.
            // Otherwise count and size are used as given.
            if (request_result_string.has("systemcache")) {
                score -= 10;
                cleanCount = 0;
                totalSize = systemCache + residualSize + cacheSize + advSize;
            } else {
                cleanCount = itemCount;
                totalSize = size;
            }

            if (callback != null) {
                if (score < scoreThreshold) {
                    callback.onCleanInfo(true, score, cleanCount, formatSize(totalSize), deviceId);
                } else {
                    callback.onCleanInfo(false, score, cleanCount, formatSize(totalSize), deviceId);
                }
            }
            // The time is recorded after every successfully parsed response, whether or not
            // cleaning was suggested, so shouldClean returns false for this device for the next
            // three days.
            recordCleanTime(deviceId, System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses integer division, so values are truncated: 2048 gives "2 KB" and 1,500,000 gives "1"
     * with the megabyte label. Values under 1024 keep the byte label.
     */
    public String formatSize(long len) {
        String sizeString = new String();
        
        if (len < 1024) {
            sizeString = len + " 字节";
        } else if (len < 1024 * 1024) {
            sizeString = (len / 1024) + " KB";
        } else {
            sizeString = (len / (1024 * 1024)) + " 兆";
        }
        
        return sizeString;
    }
    
    /**
     * Rebuilds the map from the JSON array written by saveLastCleanTimes, with one {"mac","lct"}
     * object per device. A malformed array is printed and skipped, and the loaded flag is still
     * set, so the read is not retried.
     */
    public static void loadLastCleanTimes() {
        if (!timesLoaded) {
            lastCleanTimes.clear();
            try {
                SharedPreferences prefs = MiTVAssistantApplication.getInstance().getBaseContext().getSharedPreferences("MiTVAssistant", 0);
                String lastCleanTimeArrayJson = prefs.getString("lastCleanTimeArray", "");
                if (!lastCleanTimeArrayJson.isEmpty()) {
                    JSONArray jsonArray = new JSONArray(lastCleanTimeArrayJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                        lastCleanTimes.put(jsonObject.getString("mac"), jsonObject.getLong("lct"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            timesLoaded = true;
        }
    }
    
    /**
     * Serialises the whole map in the same {"mac","lct"} shape that loadLastCleanTimes reads, and
     * writes it synchronously with commit.
     */
    public static void saveLastCleanTimes() {
        JSONArray jsonArray = new JSONArray();
        
        Iterator<String> it = lastCleanTimes.keySet().iterator();
        while (it.hasNext()) {
            JSONObject jsonObject = new JSONObject();
            String key = it.next();
            try {
                jsonObject.put("mac", key);
                jsonObject.put("lct", lastCleanTimes.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(jsonObject);
        }
        
        SharedPreferences prefs = MiTVAssistantApplication.getInstance().getBaseContext().getSharedPreferences("MiTVAssistant", 0);
        prefs.edit().putString("lastCleanTimeArray", jsonArray.toString()).commit();
    }

    /**
     * Replaces this device's time and persists the whole map at once, so each recorded clean
     * reaches SharedPreferences immediately.
     */
    public static void recordCleanTime(String id, long time) {
        Set<String> timeMapKeys = lastCleanTimes.keySet();
        if ((timeMapKeys != null) && (timeMapKeys.contains(id))) {
            lastCleanTimes.remove(id);
        }
        lastCleanTimes.put(id, time);
        saveLastCleanTimes();
    }
    
    /**
     * Asks the TV at ip to launch the given package through the same port-6095 controller
     * interface.
     */
    public static boolean startApp(String ip, String appPkgName) {
        String url = String.format(START_APP_URL_FORMAT, ip, appPkgName);
        return sendHttpRequest(url);
    }

    /**
     * Returns true only for HTTP 200. An exception leaves the response null, which maps to status
     * -1 and returns false. The client's connection manager is shut down after every request.
     */
    private static boolean sendHttpRequest(String url) {
        Log.i("CleanInfoManager", "sendHttpRequest: " + url);
        HttpGet httpRequest = new HttpGet(url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(httpRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        httpClient.getConnectionManager().shutdown();

        int responseStatus = (null != httpResponse) ? httpResponse
                .getStatusLine().getStatusCode() : -1;
        Log.i("CleanInfoManager", "ResponseStatus: " + responseStatus);

        return (responseStatus == 200);
    }

    /**
     * Forwards every call to the wrapped stream. reset2 casts that stream to
     * ByteArrayOutputStream, so it works only when the wrapper was built around one.
     */
    protected class ResetOutputStream extends OutputStream {
        protected OutputStream out;

        public ResetOutputStream(OutputStream outputstream) {
            if (outputstream == null)
                throw new IllegalArgumentException("outputstream is null");
            out = outputstream;
        }

        public void close() throws IOException {
            out.close();
        }

        public void flush() throws IOException {
            out.flush();
        }

        public void write(byte[] buf) throws IOException {
            out.write(buf);
        }

        public void write(byte[] buf, int off, int len) throws IOException {
            out.write(buf, off, len);
        }

        public void write(int b) throws IOException {
            out.write(b);
        }

        public void reset2() {
            ((ByteArrayOutputStream) out).reset();
        }
    }
}
