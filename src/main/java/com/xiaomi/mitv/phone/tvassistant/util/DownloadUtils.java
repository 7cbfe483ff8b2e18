package com.xiaomi.mitv.phone.tvassistant.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 应用升级检查：向升级服务查询最新版本，有新版本时打开升级详情页。
 */
public class DownloadUtils {
    private static final String TAG = "DownloadUtils";
    public static final String UPDATE_URL = "http://config.host.example/assistant/checkupdate";

    public interface StartupCallback {
        void onUpdateAvailable();

        void onNoUpdate();

        void onCheckFailed();
    }

    /** One share channel of a share bar (the screenshot bars keep a list of them). */
    public static class ShareItem {
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DownloadUtils(Context context, boolean silent) {
        this.context = context;
    }

    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : "";
    }

    private PackageInfo packageInfo() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 在后台查询；startup 为 true 时是启动时的自动检查。结果回到主线程。
     */
    public void checkForUpdate(final StartupCallback callback, final boolean startup) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageInfo info = packageInfo();
                int current = info != null ? info.versionCode : 0;
                JSONObject json = null;
                try {
                    json = new JSONObject(get(UPDATE_URL + "?package=" + context.getPackageName()
                            + "&versionCode=" + current + "&startup=" + startup));
                } catch (Exception e) {
                    Log.w(TAG, "check update failed: " + e);
                }
                final int result;
                if (json == null) {
                    result = 0;
                } else if (json.optInt("versionCode") > current) {
                    Intent intent = new Intent().setClassName(context, "com.xiaomi.mitv.phone.tvassistant.UpgradeDetailActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("intent.upgrade.change.log", json.optString("changelog"));
                    intent.putExtra("intent.upgrade.device.type", 2);
                    intent.putExtra("intent.upgrade.device.downloadurl", json.optString("url"));
                    context.startActivity(intent);
                    result = 1;
                } else {
                    result = 2;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (result == 1) {
                            callback.onUpdateAvailable();
                        } else if (result == 2) {
                            callback.onNoUpdate();
                        } else {
                            callback.onCheckFailed();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 用系统下载管理器下载新版本，下载号记在 MiTVAssistant/DownloadID，下载完成后由 DownloadCompleteReceiver 安装。
     */
    public static long downloadApp(Context context, String url) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType("application/vnd.android.package-archive");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        long id = manager.enqueue(request);
        context.getSharedPreferences("MiTVAssistant", Context.MODE_PRIVATE).edit().putLong("DownloadID", id).commit();
        return id;
    }

    /**
     * 请求电视/盒子（ip）自行下载并升级系统。
     */
    public static boolean requestDeviceUpgrade(String ip) {
        try {
            JSONObject json = new JSONObject(get("http://" + ip + ":6095/controller?action=upgrade"));
            return json.optInt("request_result") == 200;
        } catch (Exception e) {
            Log.w(TAG, "request upgrade failed: " + e);
            return false;
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("http " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
