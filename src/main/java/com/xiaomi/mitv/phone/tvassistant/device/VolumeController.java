/*
 * Reads and sets a TV's volume through HTTP calls to port 6095 on the given host, running each
 * request asynchronously through UrlRequestTask. queryVolume parses the reply and passes the
 * current and maximum volume to the listener. setVolume sends a signed request and ignores the
 * reply.
 */
package com.xiaomi.mitv.phone.tvassistant.device;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.phone.tvassistant.request.UrlRequestTask;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;

import org.json.JSONObject;

public class VolumeController {
    public interface VolumeListener {
        void onVolume(int volum, int maxVolum);
    }

    protected String host;
    protected VolumeListener listener;
    private Context context;
    protected String signKey;

    public VolumeController(Context context, String host, String signKey, VolumeListener listener) {
        this.host = host;
        this.listener = listener;
        this.context = context;
        this.signKey = signKey;
    }

    public void queryVolume() {
        String url = String.format("http://%s:6095/general?action=getVolum", host);
        new UrlRequestTask(context, url, new UrlRequestTask.ResultCallback() {
            @Override
            public void onResponse(int code, String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        // The "data" field is read as a string and parsed a second time, so it may
                        // hold either JSON text or a nested object.
                        JSONObject data = new JSONObject(resultObj.getString("data"));
                        // -1 marks a missing volume, and the listener is then not called. A
                        // missing maximum falls back to 50 instead.
                        int volum = data.optInt("volum", -1);
                        int maxVolum = data.optInt("maxVolum", 50);
                        Log.d("MiLinkDevice", String.format("GetVolume %d:%d", volum, maxVolum));
                        if (volum != -1 && listener != null) {
                            listener.onVolume(volum, maxVolum);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).executeAsync();
    }

    public void setVolume(int volume) {
        // The signature and the ts parameter are both built from this one millisecond timestamp,
        // so they always agree.
        String tstr = String.valueOf(System.currentTimeMillis());
        String sign = sign(String.valueOf(volume), signKey, tstr);
        String setvol = String.format("http://%s:6095/general?action=setVolum&volum=%d&ts=%s&sign=%s", host, volume, tstr, sign);
        new UrlRequestTask(context, setvol, new UrlRequestTask.ResultCallback() {
            @Override
            public void onResponse(int code, String result) {

            }
        }).executeAsync();
    }

    /**
     * Returns the MD5 of a fixed salt, the volume, the key passed in as packageName (signKey from
     * setVolume) and the last five characters of ts. For example, a ts ending in 12345 contributes
     * "12345". A ts shorter than five characters would throw.
     */
    private String sign(String volum, String packageName, String ts) {
        return CryptoUtil.md5("SIGN_SALT_PLACEHOLDER" + volum + packageName + ts.substring(ts.length() - 5));
    }

}
