/*
 * Extracts single fields from JSON replies. Each reply is logged, and a fixed fallback value is
 * returned when the reply is null or the field is missing.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResultParser {
    private static final String TAG = JsonResultParser.class.getCanonicalName();

    /**
     * Reads data.version as a string and parses it as a long, e.g. {"data":{"version":"42"}} gives
     * 42; a null reply or an absent field gives 0.
     */
    public static long parseVersion(JSONObject jsonResult) {
        long versionCode = 0;
        if (jsonResult == null) {
            Log.d(TAG, "parseJsonFromCheckTVVersion:　jsonResult is null");
            return versionCode;
        } else {
            Log.d(TAG, "parseJsonFromCheckTVVersion:　" + jsonResult.toString());
        }

        try {
            versionCode = Long.parseLong(jsonResult.getJSONObject("data").getString("version"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * Returns the integer under data_status, or -1 for a null reply or when the key is absent or
     * can't be read as an int.
     */
    public static int parseStatus(JSONObject jsonResult) {
        int status = -1;
        if (jsonResult == null) {
            Log.d(TAG, "parseStatusFromcheckSession:　jsonResult is null");
            return status;
        } else {
            Log.d(TAG, "parseStatusFromcheckSession:　" + jsonResult.toString());
        }

        try {
            status = jsonResult.getInt("data_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }
}
