/*
 * Sends account login and state requests over HTTP to port 6095 on a device at a given IP, and
 * loads captcha images, reporting each outcome through callback interfaces. The three login
 * methods build a JSON body that differs by logintype (0 password, 1 captcha, 2 token).
 * submitLogin encrypts that body with AES/CBC under a key derived from the MD5 hex digest of
 * encryptKey, then starts a LoginRequestTask. The login and state tasks share BaseRequestTask,
 * which fetches JSON on the thread pool with up to three attempts and maps the response to a
 * result code and data string. Results reach the callbacks from onPostExecute, so they arrive on
 * the main thread.
 */
package com.fenrerex.assistant.tools.account;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.evlerio.util.CloudCrypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtils {

    private static final String TAG = "AccountUtils";

    // 请求结果
    private static int RESULT_SUCCESS = 0;
    /**
     * Set when the request URL is empty, before any fetch is tried.
     */
    private static int RESULT_INVALID_URL = 1;
    /**
     * Set when no JSON came back after the retries, and also when status is 0 but msg is not
     * success.
     */
    private static int RESULT_NETWORK_ERROR = 2;
    /**
     * Set when the response status field is nonzero; a missing status reads as 0 and does not get
     * here.
     */
    private static int RESULT_STATUS_ERROR = 3;
    /**
     * Used by the login and state tasks when the returned data string is not valid JSON.
     */
    private static int RESULT_PARSE_ERROR = 4;

    /**
     * 返回数据摘要的十六进制字符串
     */
    private static String digest(byte[] data) {

        // A null input yields the empty string instead of throwing, and any digest failure below
        // also leaves the empty string.
        if (data == null) {
            return "";
        }

        String results = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(data);
            // The 16-byte MD5 result becomes 32 lowercase hex characters through toHex.
            results = toHex(md.digest());

        } catch (Exception e) {

        }
        return results;
    }

    /**
     * 字节数组转十六进制字符串
     */
    private static String toHex(byte[] buf) {

        StringBuilder b = new StringBuilder();

        for (byte a : buf) {

            // Masking with 0xFF turns the signed byte into 0..255, so byte -1 gives ff rather than
            // a negative value; the loop then pads single digits, so 10 becomes 0a.
            String str = Integer.toHexString(0xFF & a);
            while (str.length() < 2) {
                str = "0" + str;
            }
            b.append(str);
        }
        return b.toString();
    }

    /**
     * 创建AES/CBC的Cipher
     * @param key base64编码的密钥
     * @param mode mode值是1，代表加密，
     * @return 创建失败时返回null
     */
    private static Cipher createCipher(String key, int mode) {
        // Base64.decode throws an unchecked exception on malformed input, and since that is
        // outside the try it reaches the caller. With the 32-character hex digest from submitLogin
        // as the key, decoding yields 24 bytes, which is an AES-192 key.
        byte[] keyBytes = Base64.decode(key, Base64.NO_WRAP);

        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(mode, secretKey, new IvParameterSpec(java.util.Arrays.copyOf("".getBytes(), 16)));
            return cipher;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        // Reached only when one of the checked setup exceptions was caught; callers test for null.
        return null;
    }

    /**
     * AES加密后再base64编码
     */
    public static String encrypt(String key, String data) {

        // A null cipher leaves the result null.
        Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);

        String base64 = null;
        if (cipher != null) {
            try {
                // The plaintext is encoded as UTF-8, and the ciphertext as single-line Base64 so
                // no newlines end up in the URL query parameter after Uri.encode.
                base64 = Base64.encodeToString(cipher.doFinal(data.getBytes("utf-8")),
                        Base64.NO_WRAP);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null when the cipher could not be created or when doFinal or the encoding threw.
        return base64;
    }

    /**
     * 使用mi验证码登录
     * @param user 用户名
     * @param password 密码
     * @param captcha 验证码
     * @param captchaId 验证码识别Id
     * @param ip pad ip地址
     * @param encryptKey 加密的KEY
     * @param callback 回调函数
     */
    public static void loginWithCaptcha(String user, String password,
                                        String captcha, String captchaId, String ip,
                                        String encryptKey, LoginCallback callback) {
        // This body carries logintype 1 plus the captcha fields. A JSONException skips
        // submitLogin, so the callback is never invoked.
        JSONObject body = new JSONObject();

        try {
            body.put("logintype", 1);
            body.put("captchacode", captcha);
            body.put("", captchaId);
            body.put("password", password);
            body.put("name", user);

            Log.i(TAG, "login by mi captcha ( " + user + ")");
            submitLogin(body.toString(), user, ip, encryptKey, callback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用mitoken登录
     * @param user 用户名
     * @param token mitoken
     * @param ip ip地址
     * @param encryptKey 加密的KEY
     * @param callback 回调函数
     */
    public static void loginWithToken(String user, String token, String ip,
                                      String encryptKey, LoginCallback callback) {
        // logintype 2 sends the token as vericode, with no password.
        JSONObject body = new JSONObject();

        try {
            body.put("logintype", 2);
            body.put("vericode", token);
            body.put("name", user);

            Log.i(TAG, "login by mi token ( " + user + ")");
            submitLogin(body.toString(), user, ip, encryptKey, callback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 使用密码登录
     * @param user  用户名
     * @param password 密码
     * @param ip ip地址
     * @param encryptKey 加密的KEY
     * @param callback 回调函数
     */
    public static void loginWithPassword(String user, String password,
                                         String ip, String encryptKey, LoginCallback callback) {
        // logintype 0 sends only name and password.
        JSONObject body = new JSONObject();

        try {
            body.put("logintype", 0);
            body.put("password", password);
            body.put("name", user);

            Log.i(TAG, "login by password ( " + user + ")");
            submitLogin(body.toString(), user, ip, encryptKey, callback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The body is encrypted with a key made by MD5-hashing encryptKey's bytes in the platform
     * default charset. The Base64 ciphertext is then URL-encoded into the data parameter. A null
     * encryptKey throws here on getBytes.
     */
    private static void submitLogin(String body, String user, String ip,
                                    String encryptKey,LoginCallback callback) {
        Log.i(TAG, "( ***) --- (" + ip + ")");
        String url = String.format("http://%s:6095/account?action=addNew&data=%s",
                ip, Uri.encode(encrypt(digest(encryptKey.getBytes()), body)));

        // account is carried into the task so both callbacks report which user the attempt was
        // for.
        LoginRequestTask task = new LoginRequestTask(url, user, callback);
        task.start();
    }

    /**
     * 获取远程有没有登录过
     */
    public static void fetchAccountState(String ip, StateCallback callback) {
        // The state query has no body or encryption; its data is parsed by
        // StateQueryTask.onSuccess.
        String url = String.format("http://%s:6095/account?action=getState", ip);
        StateQueryTask task = new StateQueryTask(url, callback);
        task.start();
    }

    /**
     * 获取验证码图片
     */
    public static void fetchCaptchaImage(String captchaUrl, CaptchaImageCallback callback) {
        // Unlike the other requests, this task has no retry or status parsing; its Pair goes
        // straight to the callback.
        CaptchaImageTask task = new CaptchaImageTask(captchaUrl, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface LoginCallback {
        public void onLoginSuccess(String user);
        /**
         * captchaUrl is set only for error codes 22 or 23, from userData.captchaurl; every other
         * path passes null.
         */
        public void onLoginError(int error, String user, String captchaUrl);
    }

    public interface  CaptchaImageCallback {
        /**
         * Receives null when the URL was empty; otherwise it receives the Pair returned by the
         * load call in CaptchaImageTask.
         */
        public void onCaptchaImage(Pair<Bitmap, String> captchaImage);
    }

    public interface StateCallback {
        /**
         * lastAccount is null when the server reports the account as the text null.
         */
        public void onStateSuccess(String lastAccount);
        public void onStateError(int error);
    }

    /**
     * Subclasses supply onSuccess and onError. After start(), request runs on a background thread
     * and handleResult runs on the main thread.
     */
    private static abstract class BaseRequestTask
            extends AsyncTask<Void, Void, Pair<Integer, String>> {

        private String mUrl;

        public BaseRequestTask(String url) {
            mUrl = url;
        }

        protected Pair<Integer, String> request(Void... params) {

            Log.i(TAG, "Request is " + mUrl);
            JSONObject response = null;
            Pair<Integer, String> result = null;

            if (!TextUtils.isEmpty(mUrl)) {

                // Up to three fetches are tried, stopping at the first non-null JSON; the last
                // result, which may be null, is then parsed.
                int tryTimes = 0;
                do {
                    response = CloudCrypto.fetchJson(mUrl);
                    tryTimes++;
                } while (response == null && tryTimes < 3);

                result = parseResponse(response);

            } else {

                // An empty URL skips the network entirely.
                result = new Pair<Integer, String>(RESULT_INVALID_URL, null);
            }
            return result;
        }

        protected abstract void onSuccess(String data);
        protected abstract void onError(int error, String data);

        /**
         * RESULT_SUCCESS dispatches to onSuccess with the data string; every other code goes to
         * onError with both the code and the data.
         */
        protected void handleResult(Pair<Integer, String> result) {
            super.onPostExecute(result);

            if (result.first == RESULT_SUCCESS) {
                onSuccess(result.second);
            } else {
                onError(result.first, result.second);
            }
        }

        @Override
        protected Pair<Integer, String> doInBackground(Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(Pair<Integer, String> result) {
            handleResult(result);
        }

        /**
         * The thread pool executor lets several requests run in parallel instead of queuing on
         * AsyncTask's serial default.
         */
        public void start() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * Trace: {status:0,msg:"success",data:"x"} gives (0,"x"); {status:5} gives (3,null);
         * {status:0,msg:"fail",data:"y"} gives (2,"y"), so the login task can still read server
         * details from data.
         */
        protected Pair<Integer, String> parseResponse(JSONObject response) {
            Log.i(TAG, "response is " + response);

            Pair<Integer, String> result = null;
            if (response == null) {
                result = new Pair<Integer, String>(RESULT_NETWORK_ERROR, null);

            } else {
                // optInt returns 0 when status is missing, so an absent status counts as OK.
                int status = response.optInt("status");
                if (status != 0) {
                    result = new Pair<Integer, String>(RESULT_STATUS_ERROR, null);

                } else {

                    if (response.optString("msg", "").equals("success")) {
                        String data = response.optString("data");
                        result = new Pair<Integer, String>(RESULT_SUCCESS, data);

                    } else {
                        String data = response.optString("data");
                        result = new Pair<Integer, String>(RESULT_NETWORK_ERROR, data);
                    }
                }
            }
            return result;
        }


    }


    private static class CaptchaImageTask extends AsyncTask<Void, Void, Pair<Bitmap, String>> {

        private final String url;
        private CaptchaImageCallback callback;

        public CaptchaImageTask(String url, CaptchaImageCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        /**
         * An empty URL logs a warning and returns null, and deliverResult still passes that null
         * to the callback.
         */
        protected Pair<Bitmap, String> loadImage(Void... voids) {
            Pair<Bitmap, String> task = null;

            if (TextUtils.isEmpty(url)) {
                Log.w(TAG, "getCaptchaImage url invalid");
            } else {
                task = com.xiaomi.accountsdk.account.d_2.a(url);
            }
            return task;
        }

        @Override
        protected Pair<Bitmap, String> doInBackground(Void... voids) {
            return loadImage(voids);
        }

        @Override
        protected void onPostExecute(Pair<Bitmap, String> image) {
            deliverResult(image);
        }

        /**
         * A null callback drops the result silently.
         */
        protected void deliverResult(Pair<Bitmap, String> image) {
            if (this.callback != null) {
                this.callback.onCaptchaImage(image);
            }
        }
    }

    /**
     * Maps login outcomes to LoginCallback, decoding server error details from the data string on
     * failure.
     */
    private static class LoginRequestTask extends BaseRequestTask {

        private LoginCallback callback;
        private String account;

        public LoginRequestTask(String url, String account, LoginCallback callback) {
            super(url);
            this.callback = callback;
            this.account = account;
        }

        @Override
        protected void onSuccess(String data) {
            if (callback != null) {
                callback.onLoginSuccess(account);
            }
        }

        @Override
        protected void onError(int error, String data) {
            // With no data, the code from parseResponse or request is passed on unchanged and no
            // captcha URL is given.
            if (TextUtils.isEmpty(data)) {

                callback.onLoginError(error, account, null);

            } else {

                try {
                    JSONObject json = new JSONObject(data);
                    // A numeric message field replaces the local code, so data {"message":22,...}
                    // reports 22; without that field the original code stays.
                    error = json.optInt("message",error);

                    String captchaurl = null;
                    // Codes 22 and 23 carry a captcha URL inside a nested userData JSON string. A
                    // missing userData yields an empty string, which fails to parse and ends in
                    // RESULT_PARSE_ERROR.
                    if (error == 22 || error == 23) {
                        String userData = json.optString("userData");
                        if (userData != null) {
                            JSONObject data_json = new JSONObject(userData);
                            captchaurl = data_json.optString("captchaurl");
                        }
                    }
                    callback.onLoginError(error, account, captchaurl);

                } catch (JSONException e) {
                    // Non-JSON data, or unparsable userData, reports RESULT_PARSE_ERROR in place
                    // of the server code.
                    callback.onLoginError(RESULT_PARSE_ERROR, account, null);
                }
            }
        }

    }

    /**
     * Reads a successful state response as JSON with an account field and reports it, mapping
     * failures to StateCallback errors.
     */
    private static class StateQueryTask  extends BaseRequestTask {

        private StateCallback callback;

        public StateQueryTask(String url, StateCallback callback) {
            super(url);
            this.callback = callback;
        }

        @Override
        protected void onSuccess(String data) {

            if (callback != null) {
                // A success with empty data is still reported as a network error.
                if (TextUtils.isEmpty(data)) {
                    //返回空的时候应该是网络错误
                    callback.onStateError(RESULT_NETWORK_ERROR);
                } else {
                    try {

                        JSONObject state = new JSONObject(data);
                        String account = state.optString("account");

                        // The text null, in any letter case, means no account and is reported as
                        // null. A missing field gives optString's empty string, which is passed on
                        // as is.
                        if (account == null || account.equalsIgnoreCase("null")) {
                            callback.onStateSuccess(null);
                        } else {
                            callback.onStateSuccess(account);
                        }

                    } catch (JSONException e) {
                        //解析出错的是解析错误
                        callback.onStateError(RESULT_PARSE_ERROR);
                    }
                }
            }
        }

        @Override
        protected void onError(int error, String data) {
            // Codes from parseResponse or request pass through unchanged.
            if (callback != null) {
                callback.onStateError(error);
            }
        }
    }
}
