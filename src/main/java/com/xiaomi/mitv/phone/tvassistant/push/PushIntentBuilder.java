/*
 * Converts a JSON string into an Android Intent. parseIntent reads three optional objects:
 * "intent_value" for extras, "intent_pkg" for the component and "intent_data" for URI and MIME
 * type. It passes each extra to putValue, which picks a typed putExtra overload from the value's
 * runtime class. It never returns null: empty input or a parse failure yields the Intent as built
 * so far.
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

public class PushIntentBuilder {
    private static String TAG = "pushUtils";

    // Builds an Intent from a JSON description of its extras, component and data.
    public static Intent parseIntent(String str) {
        // Built first so that an exception part way through still returns whatever extras and
        // fields were already set.
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(str)) {
            try {
                JSONObject jSONObject = new JSONObject(str);
                JSONObject optJSONObject = jSONObject.optJSONObject("intent_value");
                if (optJSONObject != null) {
                    Iterator<String> keys = optJSONObject.keys();
                    while (keys.hasNext()) {
                        String obj = keys.next();
                        Object opt = optJSONObject.opt(obj);
                        if (!(obj == null || opt == null)) {
                            putValue(intent, obj, opt);
                        }
                    }
                }
                JSONObject optJSONObject2 = jSONObject.optJSONObject("intent_pkg");
                if (optJSONObject2 != null) {
                    // optString returns "" for a missing key, so a missing "class" still gives
                    // ComponentName(pkg, ""); only an empty or missing "pkg" skips the component.
                    String str2 = optJSONObject2.optString("pkg");
                    String str3 = optJSONObject2.optString("class");
                    if (!TextUtils.isEmpty(str2)) {
                        intent.setComponent(new ComponentName(str2, str3));
                    }
                }
                JSONObject optJSONObject3 = jSONObject.optJSONObject("intent_data");
                if (optJSONObject3 != null) {
                    String str4 = optJSONObject3.optString("type");
                    String str5 = optJSONObject3.optString("data");
                    if (!TextUtils.isEmpty(str5) && !TextUtils.isEmpty(str4)) {
                        intent.setDataAndType(Uri.parse(str5), str4);
                    } else if (!TextUtils.isEmpty(str5)) {
                        intent.setData(Uri.parse(str5));
                    } else if (!TextUtils.isEmpty(str4)) {
                        intent.setType(str4);
                    }
                }
            } catch (Exception e11) {
                // Only printed; callers see no exception and get the partial Intent.
                e11.printStackTrace();
            }
        }
        return intent;
    }

    /**
     * org.json parses whole numbers into Integer, or into Long when outside int range, and
     * decimals into Double, so a value 5 becomes an int extra and 5.0 a double extra.
     */
    private static void putValue(Intent intent, String str, Object obj) {
        if (obj instanceof JSONArray) {
            JSONArray jSONArray = (JSONArray) obj;
            int length = jSONArray.length();
            // An empty array adds no extra at all.
            if (length > 0) {
                // The first element alone fixes the array type; the rest are coerced by the
                // matching optX call, which falls back to 0, false or "" where it cannot convert,
                // so [1, 2.7, "x"] becomes int[]{1, 2, 0}.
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
                    // Arrays led by a nested object, a nested array or JSONObject.NULL add nothing
                    // and are only logged.
                    StringBuilder sb = new StringBuilder();
                    sb.append("not support values");
                    sb.append(obj);
                    Log.d(TAG, sb.toString());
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
            StringBuilder sb2 = new StringBuilder();
            sb2.append("not support value");
            sb2.append(obj);
            Log.d(TAG, sb2.toString());
        }
    }
}
