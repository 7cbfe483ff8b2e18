/*
 * Decodes a JSON description into an Android Intent: extras from "intent_value", then a component
 * from "intent_pkg", then URI and MIME type from "intent_data". Each section is skipped when it is
 * absent or not an object. putValue stores each extra with the putExtra overload matching its
 * parsed class, including int, long, double, boolean and String arrays. Null, empty or unparseable
 * input returns a fresh Intent rather than null.
 */
package com.xiaomi.mitv.phone.tvassistant.push;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushIntentDecoder {
    /**
     * Log tag for the debug lines putValue writes when it drops a value.
     */
    private static String TAG = "PushUtils";

    // Builds an Intent from a JSON description of its extras, component and data.
    public static Intent parseIntent(String str) {
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject jSONObject = new JSONObject(str);
                // optJSONObject returns null for a missing or non-object key, so
                // {"intent_pkg":{"pkg":"a.b","class":"a.b.C"}} alone yields an Intent with just a
                // component and no extras.
                JSONObject optJSONObject4 = jSONObject.optJSONObject("intent_value");
                if (optJSONObject4 != null) {
                    Iterator<String> keys = optJSONObject4.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        Object opt = optJSONObject4.opt(next);
                        // JSONObject.NULL is a non-null object, so it passes this check and
                        // putValue logs it as unsupported.
                        if (!(next == null || opt == null)) {
                            putValue(intent, next, opt);
                        }
                    }
                }
                JSONObject optJSONObject2 = jSONObject.optJSONObject("intent_pkg");
                if (optJSONObject2 != null) {
                    String optString2 = optJSONObject2.optString("pkg");
                    String optString3 = optJSONObject2.optString("class");
                    if (!TextUtils.isEmpty(optString2)) {
                        intent.setComponent(new ComponentName(optString2, optString3));
                    }
                }
                JSONObject optJSONObject5 = jSONObject.optJSONObject("intent_data");
                if (optJSONObject5 != null) {
                    String optString4 = optJSONObject5.optString("type");
                    String optString5 = optJSONObject5.optString("data");
                    // If either string is empty, only the non-empty one is set, or nothing. If
                    // both are present, setDataAndType is used, since separate setData and setType
                    // calls each wipe the other and would leave only the last one on the Intent.
                    if (TextUtils.isEmpty(optString5) || TextUtils.isEmpty(optString4)) {
                        if (!TextUtils.isEmpty(optString5)) {
                            intent.setData(Uri.parse(optString5));
                        } else if (!TextUtils.isEmpty(optString4)) {
                            intent.setType(optString4);
                        }
                    } else {
                        intent.setDataAndType(Uri.parse(optString5), optString4);
                    }
                }
            } catch (Exception e2) {
                // Printed only; the partly filled Intent is still returned.
                e2.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * Stores the value under key str; a Long arrives only for whole numbers too large for int,
     * since org.json parses smaller ones as Integer.
     */
    private static void putValue(Intent intent, String str, Object obj) {
        if (obj instanceof JSONArray) {
            JSONArray jSONArray = (JSONArray) obj;
            int length = jSONArray.length();
            // A zero-length array stores no extra.
            if (length > 0) {
                // Element 0 alone decides the array type. For example, ["a", 1, true] becomes
                // String[]{"a", "1", "true"} because optString renders other values as text, while
                // [true, "x"] becomes boolean[]{true, false} because optBoolean falls back to
                // false.
                Object opt = jSONArray.opt(0);
                if (opt instanceof Integer) {
                    int[] iArr = new int[length];
                    for (int i = 0; i < iArr.length; i++) {
                        iArr[i] = jSONArray.optInt(i);
                    }
                    intent.putExtra(str, iArr);
                } else if (opt instanceof Long) {
                    long[] jArr = new long[length];
                    for (int i2 = 0; i2 < jArr.length; i2++) {
                        jArr[i2] = jSONArray.optLong(i2);
                    }
                    intent.putExtra(str, jArr);
                } else if (opt instanceof Double) {
                    double[] dArr = new double[length];
                    for (int i3 = 0; i3 < dArr.length; i3++) {
                        dArr[i3] = jSONArray.optDouble(i3);
                    }
                    intent.putExtra(str, dArr);
                } else if (opt instanceof Boolean) {
                    boolean[] zArr = new boolean[length];
                    for (int i4 = 0; i4 < zArr.length; i4++) {
                        zArr[i4] = jSONArray.optBoolean(i4);
                    }
                    intent.putExtra(str, zArr);
                } else if (opt instanceof String) {
                    String[] strArr = new String[length];
                    for (int i5 = 0; i5 < strArr.length; i5++) {
                        strArr[i5] = jSONArray.optString(i5);
                    }
                    intent.putExtra(str, strArr);
                } else {
                    String str2 = TAG;
                    Log.d(str2, "not support values" + obj);
                }
            }
        } else if (obj instanceof Integer) {
            intent.putExtra(str, ((Integer) obj).intValue());
        } else if (obj instanceof Long) {
            intent.putExtra(str, ((Long) obj).longValue());
        } else if (obj instanceof Double) {
            intent.putExtra(str, ((Double) obj).doubleValue());
        } else if (obj instanceof Boolean) {
            intent.putExtra(str, ((Boolean) obj).booleanValue());
        } else if (obj instanceof String) {
            intent.putExtra(str, (String) obj);
        } else {
            // Other scalars, such as a nested JSONObject, are logged and not stored.
            String str3 = TAG;
            Log.d(str3, "not support value" + obj);
        }
    }
}
