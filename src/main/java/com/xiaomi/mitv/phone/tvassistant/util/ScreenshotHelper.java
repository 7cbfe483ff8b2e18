/*
 * Asks a TV at a given address, over HTTP, to take a screen capture, then downloads the picture
 * the reply points to, writes it under the public DCIM/Screenshots folder and registers it with
 * the media store. captureTvScreen does the work on a new thread: it fetches a JSON reply (up to
 * two tries), checks its status fields, builds a file name, then calls downloadImage, which reads
 * the body through readStream and hands the bytes to saveImage. The caller learns the outcome only
 * through CaptureCallback, called on that background thread: 0 with the saved path, 10001 when the
 * reply carries a non-zero code, -1 for other failures. A separate helper plays a sound clip on
 * its own thread.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.util.CloudCrypto;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class ScreenshotHelper {
    public interface CaptureCallback {
        /**
         * errCode 0 comes with the absolute path of the saved file; every non-zero code is passed
         * with a null path.
         */
        void onCaptureResult(int errCode, String previewPicPath);
    }

    /**
     * Returns at once and does all network and file work on a new thread, so the callback never
     * runs on the caller's thread; callback must be non-null because every failure path calls it.
     */
    public static void captureTvScreen(final Context context, final String addr, final ParcelDeviceData deviceData, final CaptureCallback callback) {
        Log.i("TVScreenshotHelper", "CaptureTVScreen, ip = " + addr);
        new Thread() {
            @Override
            public void run() {
                int retry = 0;
                String baseUrl = "http://" + addr + ":6095";
                String suffixUrl = "/controller";

                String action = "capturescreen";
                // The extra text becomes a second query parameter, giving
                // ".../controller?action=capturescreen&compressRate=100".
                if (RcSettings.isTvScreenshotEnabled(context)) {
                    action += "&compressRate=100";
                }
                String url = buildUrl(baseUrl, suffixUrl, action);

                // get response
                JSONObject response = null;
                // At most two fetches; the loop stops at the first non-null reply.
                do {
                    ++retry;
                    response = CloudCrypto.fetchJson(url);
                } while (response == null && retry < 2);
                if (response != null) {
                    Log.i("TVScreenshotHelper", "query result is  " + response.toString());

                    try {
                        // Goes on when "data" has no "code" or its code is 0. A missing "data"
                        // object, "url" or "status" throws JSONException, which the catch below
                        // turns into -1.
                        if (!response.getJSONObject("data").has("code")
                                || (response.getJSONObject("data").has("code") && response
                                        .getJSONObject("data").getInt("code") == 0)) {
                            String urlData = response.getJSONObject("data").getString("url");
                            String successData = response.getString("status");
                            String packageName = null;
                            if (response.getJSONObject("data").has("pkg")) {
                                packageName = response.getJSONObject("data").getString("pkg");
                            }
                            String className = null;
                            if (response.getJSONObject("data").has("clz")) {
                                className = response.getJSONObject("data").getString("clz");
                            }
                            // The capture counts as successful only if "status" is the string "0"
                            // and the picture URL is non-empty; otherwise -1.
                            if (successData != null && successData.equals("0")
                                    && urlData != null && !urlData.isEmpty()) {
                                Log.i("TVScreenshotHelper", "urlData is  " + urlData);
                                // get image name
                                String deviceId = "0";
                                // Without device data the id part of the name stays "0", e.g.
                                // "MITVScreenshot_0_<millis>".
                                if (deviceData != null) {
                                    deviceId = String.valueOf(deviceData.mac);
                                }
                                String fileName = "MITVScreenshot_" + deviceId + "_"
                                        + String.valueOf(System.currentTimeMillis());
                                if (packageName != null && packageName.length() != 0 && className != null
                                        && className.length() != 0) {
                                    // Only for this player package and activity does the name gain
                                    // media ids; other apps keep the base name and add only
                                    // package and class below.
                                    if (packageName.equals("com.xiaomi.mitv.player")
                                            && className.equals("com.xiaomi.mitv.player.PlayerActivity")) {
                                        boolean bHasMediaID = true;
                                        String mediaID = null;
                                        String videoID = null;
                                        int playtime = 0;
                                        // Ids come from the reply's "extra" object when present,
                                        // otherwise from the delegate's current playing state; if
                                        // either source lacks them, bHasMediaID is false and the
                                        // base name is kept.
                                        if (response.getJSONObject("data").has("extra")) {
                                            JSONObject extra = response.getJSONObject("data")
                                                    .getJSONObject("extra");

                                            if (extra.has("mediaId") && extra.has("ci")) {
                                                mediaID = extra.getString("mediaId");
                                                videoID = extra.getString("ci");
                                            } else {
                                                bHasMediaID = false;
                                            }
                                        } else {
                                            AssistantDelegate headingconnectionAgent = AssistantDelegate.getInstance(context);
                                            if (headingconnectionAgent != null && headingconnectionAgent.getPlayingState() != null) {
                                                mediaID = headingconnectionAgent.getPlayingState().mediaId;
                                                videoID = headingconnectionAgent.getPlayingState().mediaCi;
                                            } else {
                                                bHasMediaID = false;
                                            }
                                        }

                                        if (bHasMediaID) {
                                            if (TextUtils.isEmpty(mediaID) || TextUtils.isEmpty(videoID)) {
                                                bHasMediaID = false;
                                            }
                                        }
                                        // Reached only when both ids are non-empty, so charAt(0)
                                        // always has a character to read.
                                        if (bHasMediaID) {
                                            // A media id starting with '-' becomes "0", e.g. "-12"
                                            // is written as "0".
                                            if (mediaID.charAt(0) == '-') {
                                                mediaID = "0";
                                            }
                                            fileName = "MITVScreenshot_" + mediaID + "_" + videoID
                                                    + "_" + deviceId + "_" + String.valueOf(playtime/1000)
                                                    + "_" + String.valueOf(System.currentTimeMillis());
                                        }
                                        Log.i("TVScreenshotHelper", "MediaID " + mediaID + " " + videoID + " " + playtime/1000);
                                    }
                                    // The MD5 covers the base name, package, class and a fixed
                                    // suffix, and is appended last, giving
                                    // "MITVScreenshot_<...>-<pkg>-<clz>-<digest>.jpg".
                                    String digest = CryptoUtil.md5(fileName + packageName + className + "56731256");
                                    fileName = fileName + "-" + packageName + "-" + className + "-";
                                    fileName += digest + ".jpg";
                                } else {
                                    // Without package and class the digest covers only the base
                                    // name plus the same suffix, giving
                                    // "MITVScreenshot_<...>-<digest>.jpg".
                                    String digest = CryptoUtil.md5(fileName + "56731256");
                                    fileName = fileName + "-";
                                    fileName += digest + ".jpg";
                                }
                                Log.i("TVScreenshotHelper", "fileName is " + fileName);

                                // downloadImage
                                byte[] fileArray = null;
                                // The counter from the fetch loop is reused, so the download also
                                // gets at most two tries.
                                retry = 0;
                                do {
                                    ++retry;
                                    fileArray = downloadImage(context, urlData, fileName, callback);
                                } while (fileArray == null && retry < 2);
                                // Only a failed download is reported here. If the bytes arrived
                                // but saving failed, saveImage has already sent -1, and since the
                                // array is non-null, no second callback follows.
                                if (fileArray == null) {
                                    callback.onCaptureResult(-1, null);
                                }
                            } else {
                                callback.onCaptureResult(-1, null);
                            }
                        } else {
                            callback.onCaptureResult(10001, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onCaptureResult(-1, null);
                    }
                } else {
                    callback.onCaptureResult(-1, null);
                }
            }
        }.start();
    }

    private static String buildUrl(String baseUrl, String suffixUrl, String paramValue) {
        String paramName = "action";
        String url = suffixUrl + "?" + paramName + "=" + paramValue;
        url = baseUrl + url;
        Log.i("TVScreenshotHelper", "url " + url);
        return url;
    }

    /**
     * Waits up to 15 s to connect and 10 s per read. Returns the bytes even when saving them
     * failed, and null only when the URL is malformed or reading fails, so the caller retries only
     * in those cases.
     */
    private static byte[] downloadImage(Context context, String urlData, String fileName, CaptureCallback callback) {
        byte[] fileArray = null;
        try {
            URL url = new URL(urlData);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            InputStream inStream = conn.getInputStream();
            fileArray = readStream(inStream);
            inStream.close();
            if (fileArray != null) {
                saveImage(context, fileArray, fileName, callback);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileArray;
    }

    /**
     * Reads in 1024-byte chunks until end of stream. A read error drops any partial data and
     * returns null. An empty body yields a zero-length, non-null array, which is still saved.
     */
    private static byte[] readStream(InputStream inStream) {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return outStream.toByteArray();
    }

    private static void saveImage(Context context, byte[] data, String fileName, CaptureCallback callback) {
        Log.i("TVScreenshotHelper", "==>saveImage data.length = " + data.length);
        try {
            File cacheDir = new File(Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "Screenshots");
            String imagePath = cacheDir.getAbsolutePath() + "/" + fileName;
            if (!cacheDir.exists()) {
                Log.i("TVScreenshotHelper", "cacheDir.mkdirs()");
                cacheDir.mkdirs();
            }
            // Comparing the canonical parent with the canonical Screenshots folder rejects names
            // that resolve elsewhere, such as ones containing "/" or "../". The IOException thrown
            // here leads to -1.
            File imageParent = new File(imagePath).getCanonicalFile().getParentFile();
            if (imageParent == null || !imageParent.equals(cacheDir.getCanonicalFile())) {
                throw new IOException("Invalid screenshot file name: " + fileName);
            }
            FileOutputStream fs = new FileOutputStream(imagePath);
            fs.write(data);
            fs.close();
            // the picture is saved: report it before the gallery entry, which API 29+ refuses with a _data path
            callback.onCaptureResult(0, imagePath);
            // The media store entry is added after success has been reported, so a failure here
            // cannot change the result the caller already has.
            ContentValues values = new ContentValues();
            ContentResolver contentResolver = context.getContentResolver();
            values.put(MediaStore.Images.Media.DATA, imagePath);
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            contentResolver
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            callback.onCaptureResult(-1, null);
        } catch (IOException e) {
            e.printStackTrace();
            callback.onCaptureResult(-1, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Play the screenshot sound.
     */
    public static void playScreenshotSound(final Context context, final int sound) {
        Log.i("TVScreenshotHelper", "playScreenshotSound");
        new Thread() {
            public void run() {
                // The clip plays on its own thread so the caller does not block during the
                // one-second wait before release.
                MediaPlayer mp = MediaPlayer.create(context, sound);
                mp.setLooping(false);
                mp.start();
                try {
                    // The player is released after a fixed one-second sleep, so any longer clip is
                    // cut off at that point.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mp.release();
            }
        }.start();
    }
}
