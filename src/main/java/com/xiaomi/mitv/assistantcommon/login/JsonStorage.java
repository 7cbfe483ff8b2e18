package com.xiaomi.mitv.assistantcommon.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 应用的本地存储：设置项（SharedPreferences）和缓存的 JSON 文件（应用私有目录），以及随包的 JSON 资源。
 */
public class JsonStorage {
    private static final String TAG = "JsonStorage";
    public static final String PREFS_NAME = "last_desire";

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static JSONObject readJsonFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        try {
            return parse(new FileInputStream(file));
        } catch (Exception e) {
            Log.e(TAG, "read " + fileName + " failed: " + e);
            return null;
        }
    }

    public static JSONObject readJsonAsset(Context context, String fileName) {
        try {
            return parse(context.getAssets().open(fileName));
        } catch (Exception e) {
            Log.e(TAG, "read asset " + fileName + " failed: " + e);
            return null;
        }
    }

    public static boolean writeFile(Context context, String fileName, String content) {
        File file = new File(context.getFilesDir(), fileName);
        File tmp = new File(context.getFilesDir(), fileName + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return tmp.renameTo(file);
        } catch (Exception e) {
            Log.e(TAG, "write " + fileName + " failed: " + e);
            return false;
        }
    }

    private static JSONObject parse(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
