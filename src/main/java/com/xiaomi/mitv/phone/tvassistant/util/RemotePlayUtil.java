package com.xiaomi.mitv.phone.tvassistant.util;

import android.net.Uri;

import com.evlerio.util.CloudCrypto;

import org.json.JSONObject;

/** 让电视播放一个网络地址（电视 6095 端口的 HTTP 接口）；会等待答复，在后台线程里调用。 */
public class RemotePlayUtil {
    public static boolean playOnDevice(String url, String name, String deviceIp) {
        String request = String.format("http://%s:6095/controller?action=play&type=video&url=%s&name=%s",
                deviceIp, Uri.encode(url), Uri.encode(name));
        JSONObject response = CloudCrypto.fetchJson(request);
        return response != null && response.optInt("status", -1) == 0 && "success".equals(response.optString("msg"));
    }
}
