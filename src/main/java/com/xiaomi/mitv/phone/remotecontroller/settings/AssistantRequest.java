package com.xiaomi.mitv.phone.remotecontroller.settings;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests of the assistant's own cloud: the home page data (banners and channels).
 */
public class AssistantRequest {
    private static final String TAG = "AssistantRequest";
    public static final String HOME_URL = "http://media-api.example/tvassistant/home";

    /** The home page JSON ({"status":0,"data":{"banner":[…],"channel":[…]}}), or null. */
    public static JSONObject fetchHomeData(Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(HOME_URL).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "fetchHomeData: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
