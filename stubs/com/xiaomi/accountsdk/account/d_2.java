// Stand-in for the passport SDK's captcha fetch (obfuscated name d_2 in the SDK, not served by any
// registry): GET the captcha URL, return the image with the captcha key the server sends as "ick".
package com.xiaomi.accountsdk.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.net.HttpURLConnection;
import java.net.URL;

public class d_2 {
    public static Pair<Bitmap, String> a(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                Bitmap image = BitmapFactory.decodeStream(conn.getInputStream());
                return new Pair<Bitmap, String>(image, conn.getHeaderField("ick"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
