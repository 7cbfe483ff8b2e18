/*
 * Builds, signs and sends requests to a video-info web service on background AsyncTask threads,
 * and reports the JSON outcome through ResultCallback. The query methods each create one BaseTask
 * subclass that supplies the endpoint and parameters. BaseTask.sendRequest then obtains an
 * AuthToken, appends an HMAC-SHA1 value to the URL, fetches JSON and makes up to three attempts.
 * User tasks get their token from the config, from AuthTokenStore, or by a synchronous LoginTask,
 * which first runs a bind or generate task for its own token and key. Sub-tasks run through
 * fetchResult on the caller's thread with a null callback, so only the outermost task reports to
 * the UI thread.
 */
package com.xiaomi.mitv.socialtv.common.net.videoinfo;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.mitv.socialtv.common.auth.AuthToken;
import com.xiaomi.mitv.socialtv.common.auth.SocialTvConfig;
import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.net.NetRequest;
import com.xiaomi.mitv.socialtv.common.net.NetResponse;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;
import com.xiaomi.mitv.socialtv.common.util.NetUtils;

public final class VideoInfoLoader {

    /**
     * Turned into a two-element list by Arrays.asList and passed only on the https branch of
     * sendRequest, which in this file is taken by DeviceSecuritybindTask alone.
     */
    private static final String[] blankPair = new String[] { "", "" };

    // the service's host is blank in this code; the setting videoinfo.host names it
    private static final String HOST = System.getProperty("videoinfo.host", "");

    /**
     * Shared by every task this loader creates, and each task gets the same config, so a token set
     * on the config is used by every user-auth task.
     */
    private final Context context;
    private final AppRequestParams config;

    /**
     * Chooses which sub-task LoginTask runs for its own token: VIA_BIND runs
     * DeviceSecuritybindTask and VIA_GENERATE runs GenerateDeviceSecurityTask; the public methods
     * here only pass VIA_BIND.
     */
    public enum AuthMode {
        VIA_BIND, VIA_GENERATE
    }

    private VideoInfoLoader(Context context, AppRequestParams config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Nothing is started until a query method is called, and the loader keeps no per-call state,
     * so one instance can issue many requests.
     */
    public static VideoInfoLoader create(Context context, AppRequestParams config) {
        return new VideoInfoLoader(context, config);
    }

    /**
     * Fetches the token and key pair that LoginTask uses under VIA_BIND; it is the one task sent
     * over https on port 443, and it authenticates with a service token from SocialTvConfig rather
     * than AuthTokenStore.
     */
    private static class DeviceSecuritybindTask extends BaseTask {
        private AuthToken authToken = null;
        private final String tag;
        public DeviceSecuritybindTask(Context context, ResultCallback callback,
                AppRequestParams config, String tag) {
            super(context, callback, config);
            this.tag = tag;
        }

        @Override
        protected NetRequest buildRequest() {
            NetRequest.Builder builder = new NetRequest.Builder(HOST, "/security/bind")
                    .setSchemeAndPort("https", 443);
            NetRequest request = builder.build();
            request.addParam("userid", getUserId());
            request.addParam("deviceid", getDeviceId());
            request.addParam("", getUidText());
            request.addParam("apiver", getApiVersion());
            request.addParam("mac", getMacAddress());
            return request;
        }

        /**
         * Each call after the first invalidates the previously held token in the device store
         * before asking for a new one, so the re-auth that sendRequest makes after a refresh
         * status gets a fresh token; the force flag from obtainAuthToken is not consulted.
         */
        private AuthToken getServiceToken(Context context, SocialTvConfig deviceStore) {
            if(authToken != null) {
                logError("refreshServiceToken");
                deviceStore.invalidateServiceToken(authToken.getTokenString());
                logError("finish refreshServiceToken");
            }
            if (context instanceof Activity) {
                authToken = deviceStore.getServiceTokenForActivity("", (Activity) context);
            } else {
                authToken = deviceStore.getServiceToken("");
            }
            logError("finish getServiceToken");
            return authToken;
        }

        /**
         * This authToken field is separate from BaseTask's private one: BaseTask caches the
         * returned token, while this copy is what getServiceToken invalidates on the next call.
         */
        @Override
        protected AuthToken obtainAuthToken(boolean force) {
            return getServiceToken(getContext(), getDeviceStore());
        }

        @Override
        protected JSONObject processResponse(JSONObject result) {
            return result;
        }

        @Override
        protected String buildSignedUrl(NetRequest request, String id, String sign) {
            if (request == null || request.getScheme() == null || request.getHost() == null
                    || request.getPath() == null || request.getParams() == null) {
                return null;
            }

            StringBuilder buf = new StringBuilder();
            buf.append(request.getPath()).append("?");
            buf.append(NetUtils.buildQueryString(request.getParams()));
            String opaque = encryptParams(buf.toString(), id, sign);

            buf.append("&").append("token").append("=").append(id);
            buf.append("&").append("opaque").append("=").append(opaque);

            // The scheme, host and port are prepended last, so they never enter the signed text.
            buf.insert(0, request.getScheme() + "://" + request.getHost() + ":" + request.getPort());
            return buf.toString();
        }

        @Override
        protected String getTag() {
            return "Bind:" + tag;
        }
    }

    /**
     * Logs in for a user-auth task: its own auth comes from a bind or generate sub-task, whose
     * response token and key sign the /tvservice/login request, and that key is kept for
     * UserAuthTask to decrypt the login reply.
     */
    private static class LoginTask extends BaseTask {
        private final AuthMode mode;
        /**
         * Set only inside obtainAuthToken, so getKey returns null until a sub-task response
         * containing key has been parsed.
         */
        private String key = null;
        private final String tag;

        public LoginTask(Context context, ResultCallback callback, AppRequestParams config,
                AuthMode mode, String tag) {
            super(context, callback, config);
            this.mode = mode;
            this.tag = tag;
        }

        public final String getKey() {
            return key;
        }

        @Override
        protected NetRequest buildRequest() {
            NetRequest.Builder builder = new NetRequest.Builder(HOST, "/tvservice/login").setSchemeAndPort("http",
                    80);
            NetRequest request = builder.build();
            request.addParam("userid", getUserId());
            request.addParam("deviceid", getDeviceId());
            request.addParam("", getUidText());
            request.addParam("", getOsVersion());
            request.addParam("apiver", getApiVersion());
            request.addParam("", getTimestamp());
            request.addParam("nonce", getNonce());
            return request;
        }

        /**
         * The sub-task runs synchronously on this thread with a null callback. Its result code is
         * not checked: any response carrying JSON is parsed, and a body lacking token or key ends
         * in a JSONException and a null return, which this login's sendRequest answers with
         * TOKEN_ERROR.
         */
        @Override
        protected AuthToken obtainAuthToken(boolean force) {
            BaseTask subTask = null;
            if (AuthMode.VIA_GENERATE.equals(mode)) {
                subTask = new GenerateDeviceSecurityTask(getContext(), null, getConfig());
            } else {
                subTask = new DeviceSecuritybindTask(getContext(), null, getConfig(), tag);
            }
            NetResponse stdData = subTask.fetchResult();
            JSONObject result = stdData.getJson();
            if (result == null) {
                return null;
            }

            try {
                String token = result.getString("token");
                this.key = result.getString("key");
                return AuthToken.create(token, key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected JSONObject processResponse(JSONObject result) {
            return result;
        }

        @Override
        protected String getTag() {
            return "Login:" + tag;
        }
    }

    /**
     * Base for tasks that act for a signed-in user; it adds userid to the common parameters and
     * resolves the token through the config, the AuthTokenStore cache, or a fresh LoginTask.
     */
    private abstract static class UserAuthTask extends BaseTask {
        private final AuthMode mode;
        public UserAuthTask(Context context, ResultCallback callback, AppRequestParams config,
                AuthMode mode) {
            super(context, callback, config);
            this.mode = mode;
        }

        /**
         * Unlike ApiVersionTask, this list carries userid and no codever; subclasses add it to the
         * request in their own order.
         */
        public List<NameValuePair> buildParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("userid", getUserId()));
            params.add(new BasicNameValuePair("deviceid", getDeviceId()));
            params.add(new BasicNameValuePair("", getUidText()));
            params.add(new BasicNameValuePair("apiver", getApiVersion()));
            params.add(new BasicNameValuePair("", getTimestamp()));
            params.add(new BasicNameValuePair("nonce", getNonce()));
            return params;
        }

        /**
         * A token on the config always wins, even when force is true, so a refresh status retries
         * with the same token. Otherwise a stored token is reused unless force is set, and only
         * then is a login run. A failed login returns null, which sendRequest answers with
         * TOKEN_ERROR unless a later call succeeds.
         */
        @Override
        protected AuthToken obtainAuthToken(boolean force) {
            AppRequestParams config = getConfig();
            if (config != null && config.getAuthToken() != null) {
                AuthToken token = config.getAuthToken();
                return token;
            } else {
                AuthToken token;
                if (AuthTokenStore.hasToken(getContext()) && !force) {
                    token = AuthTokenStore.readToken(getContext());
                    logError("read secure authToken: " + token);
                } else {
                    token = null;
                    // The login task takes this task's tag, so its log lines read, for example,
                    // VideoInfoManager:Login:GetUserPlayHistory, and its bind sub-task's
                    // VideoInfoManager:Bind:GetUserPlayHistory.
                    LoginTask loginTask = new LoginTask(getContext(), null, getConfig(), mode,
                            getTag());
                    NetResponse stdData = loginTask.fetchResult();
                    JSONObject result = stdData.getJson();
                    if (result != null) {
                        try {
                            // The key comes from the login's own sub-task response and decrypts
                            // both stoken and skey with AES; if the login body lacks either field
                            // or decryption throws, the catch blocks below leave token null.
                            String key = loginTask.getKey();
                            AuthToken newToken = AuthToken.create(
                                    CryptoUtil.decryptAesString(result.getString("stoken"), key),
                                    CryptoUtil.decryptAesString(result.getString("skey"), key));
                            // Expiry is set to now plus 12 * 60 * 60 * 1000 = 43,200,000 ms,
                            // twelve hours, before the token is persisted.
                            newToken.setExpireTime(System.currentTimeMillis() + 12 * 60 * 60 * 1000);
                            long start = System.currentTimeMillis();
                            // Stored so later tasks take the cached branch above without logging
                            // in; the time the write took is logged as duration.
                            AuthTokenStore.writeToken(getContext(), newToken);
                            logError("write secure authToken: " + newToken + ", duration: "
                                    + (System.currentTimeMillis() - start));
                            return newToken;

                        } catch (InvalidKeyException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        } catch (NoSuchPaddingException e) {
                            e.printStackTrace();
                        } catch (IllegalBlockSizeException e) {
                            e.printStackTrace();
                        } catch (BadPaddingException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (InvalidAlgorithmParameterException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Reached on every failed login path, with token still null.
                    logError("fail to create secure authToken");
                    return token;
                }
                // Only the cached-token branch reaches this return.
                return token;
            }
        }

        @Override
        protected JSONObject processResponse(JSONObject result) {
            return result;
        }
    }

    /**
     * Base for endpoints that need no user: the parameters omit userid but add codever "6", and
     * the auth token is built from constants, so no login or store lookup happens.
     */
    private abstract static class ApiVersionTask extends BaseTask {

        public ApiVersionTask(Context context, ResultCallback callback, AppRequestParams config) {
            super(context, callback, config);
        }

        public List<NameValuePair> buildParams() {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("deviceid", getDeviceId()));
            params.add(new BasicNameValuePair("", getUidText()));
            params.add(new BasicNameValuePair("apiver", getApiVersion()));
            params.add(new BasicNameValuePair("", getTimestamp()));
            params.add(new BasicNameValuePair("nonce", getNonce()));
            params.add(new BasicNameValuePair("codever", getCodeVersion()));
            return params;
        }

        protected String getCodeVersion() {
            return String.valueOf(6);
        }

        /**
         * Returns a new token from the same constants on every call, so the re-auth after a
         * refresh status changes nothing and the retry signs with the same values.
         */
        @Override
        protected AuthToken obtainAuthToken(boolean force) {
            return AuthToken.create("", "");
        }

        @Override
        protected JSONObject processResponse(JSONObject result) {
            return result;
        }
    }

    /**
     * Fetches the token and key pair for LoginTask under VIA_GENERATE; it sends no userid and,
     * like ApiVersionTask, signs with a constant token, so it needs no earlier credential.
     */
    private static class GenerateDeviceSecurityTask extends BaseTask {
        public GenerateDeviceSecurityTask(Context context, ResultCallback callback,
                AppRequestParams config) {
            super(context, callback, config);
        }

        @Override
        protected NetRequest buildRequest() {
            NetRequest.Builder builder = new NetRequest.Builder(HOST,
                    "/security/generatedevicesecurity").setSchemeAndPort("http", 80);
            NetRequest request = builder.build();
            request.addParam("deviceid", getDeviceId());
            request.addParam("", getUidText());
            request.addParam("", getOsVersion());
            request.addParam("apiver", getApiVersion());
            request.addParam("", getTimestamp());
            request.addParam("nonce", getNonce());
            return request;
        }

        @Override
        protected AuthToken obtainAuthToken(boolean force) {
            return AuthToken.create("", "");
        }

        @Override
        protected JSONObject processResponse(JSONObject result) {
            return result;
        }

        @Override
        protected String getTag() {
            return "Generate";
        }
    }

    /**
     * Sends only the shared ApiVersionTask parameters to /tvservice/gethotsearchmedias.
     */
    private static class HotSearchMediasTask extends ApiVersionTask {
        public HotSearchMediasTask(Context context, ResultCallback callback,
                AppRequestParams config) {
            super(context, callback, config);
        }

        @Override
        protected NetRequest buildRequest() {
            NetRequest.Builder builder = new NetRequest.Builder(HOST,
                    "/tvservice/gethotsearchmedias").setSchemeAndPort("http", 80);
            NetRequest request = builder.build();
            request.addParams(buildParams());
            return request;
        }

        @Override
        protected String getTag() {
            return "HotSearchMedias";
        }
    }

    /**
     * orderBy is always 0 from getMediaDetail, and through the short overload pageNo and pageSize
     * are both 1; the shared parameters follow the media-specific ones in the query.
     */
    private static class MediaDetailTask extends ApiVersionTask {
        private final String mediaId;
        private final int pageNo;
        private final int pageSize;
        private final int extra;
        private final int orderBy;

        public MediaDetailTask(Context context, ResultCallback callback, AppRequestParams config,
                String mediaId, int pageNo, int pageSize, int extra, int orderBy) {
            super(context, callback, config);
            this.mediaId = mediaId;
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.extra = extra;
            this.orderBy = orderBy;
        }

        @Override
        protected NetRequest buildRequest() {
            NetRequest.Builder builder = new NetRequest.Builder(HOST,
                    "/tvservice/getmediadetail2").setSchemeAndPort("http", 80);
            NetRequest request = builder.build();
            request.addParam("mediaid", mediaId);
            request.addParam("pageno", pageNo);
            request.addParam("pagesize", pageSize);
            request.addParam("", extra);
            request.addParam("orderby", orderBy);
            request.addParams(buildParams());
            return request;
        }

        @Override
        protected String getTag() {
            return "GetMediaDetail";
        }
    }

    /**
     * days is fixed at 7 by getBookmark; the user parameters come first here, whereas
     * PlayHistoryTask adds paging first.
     */
    private static class BookmarkTask extends UserAuthTask {
        private final int pageNo;
        private final int pageSize;
        private final int listType;
        private final int days;

        public BookmarkTask(Context context, ResultCallback callback, AppRequestParams config,
                AuthMode mode, int pageNo, int pageSize, int listType, int days) {
            super(context, callback, config, mode);
            this.pageNo = pageNo;
            this.pageSize = pageSize;
            this.listType = listType;
            this.days = days;
        }

        @Override
        protected NetRequest buildRequest() {
            NetRequest.Builder builder = new NetRequest.Builder(HOST,
                    "/tvservice/getbookmark").setSchemeAndPort("http", 80);
            NetRequest request = builder.build();
            request.addParams(buildParams());
            request.addParam("pageno", pageNo);
            request.addParam("pagesize", pageSize);
            request.addParam("listtype", listType);
            request.addParam("days", days);
            return request;
        }

        @Override
        protected String getTag() {
            return "GetUserBookmark";
        }
    }

    /**
     * Adds only paging to the user parameters; the token comes from UserAuthTask under the mode
     * given by getPlayHistory.
     */
    private static class PlayHistoryTask extends UserAuthTask {
        private final int pageNo;
        private final int pageSize;

        public PlayHistoryTask(Context context, ResultCallback callback, AppRequestParams config,
                AuthMode mode, int pageNo, int pageSize) {
            super(context, callback, config, mode);
            this.pageNo = pageNo;
            this.pageSize = pageSize;
        }

        @Override
        protected NetRequest buildRequest() {
            NetRequest.Builder builder = new NetRequest.Builder(HOST,
                    "/tvservice/getplayhistory").setSchemeAndPort("http", 80);
            NetRequest request = builder.build();
            request.addParam("pageno", pageNo);
            request.addParam("pagesize", pageSize);
            request.addParams(buildParams());
            return request;
        }

        @Override
        protected String getTag() {
            return "GetUserPlayHistory";
        }
    }

    /**
     * Runs with execute(), AsyncTask's default serial executor, so this and getBookmark never run
     * their login and token write at the same time as each other; cancelling the returned task
     * reports through onCancelled2.
     */
    public BaseTask getPlayHistory(int pageNo, int pageSize, ResultCallback callback) {
        BaseTask task = new PlayHistoryTask(context, callback, config, AuthMode.VIA_BIND, pageNo,
                pageSize);
        task.execute();
        return task;

    }

    public BaseTask getBookmark(int pageNo, int pageSize, int listType, ResultCallback callback) {
        BaseTask task = new BookmarkTask(context, callback, config, AuthMode.VIA_BIND, pageNo,
                pageSize, listType, 7);
        task.execute();
        return task;
    }

    /**
     * Shorthand for page 1 with one item per page.
     */
    public BaseTask getMediaDetail(String mediaId, int extra, ResultCallback callback) {
        return getMediaDetail(mediaId, 1, 1, extra, callback);
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR, so several detail and hot-search requests can be in
     * flight at once, unlike the serial user-auth tasks.
     */
    public BaseTask getMediaDetail(String mediaId, int pageNo, int pageSize, int extra,
            ResultCallback callback) {
        BaseTask task = new MediaDetailTask(context, callback, config, mediaId, pageNo, pageSize,
                extra, 0);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    public BaseTask getHotSearchMedias(ResultCallback callback) {
        BaseTask task = new HotSearchMediasTask(context, callback, config);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Both methods run on the UI thread from onPostExecute or onCancelled; rawMessage is the
     * response JSON after processResponse, which every task here returns unchanged.
     */
    public interface ResultCallback {
        void onResult(NetResponse.ResultCode resultObj, JSONObject rawMessage);

        /**
         * rawMessage may be null, as onCancelled can receive no response.
         */
        void onCancelled2(JSONObject rawMessage);
    }

    /**
     * 异步请求任务
     * 
     */
    public static abstract class BaseTask extends AsyncTask<Void, Void, NetResponse> {
        /**
         * Each task owns its own SocialTvConfig and caches one AuthToken across all of its
         * attempts.
         */
        private final Context context;
        private final ResultCallback callback;
        private final SocialTvConfig deviceStore;
        private final AppRequestParams config;

        private AuthToken authToken;
        /**
         * Bounds the attempts in sendRequest: every non-zero status, not only the refresh ones, is
         * tried again until three attempts are used.
         */
        private int maxRetries = 3;

        public BaseTask(Context context, ResultCallback callback, AppRequestParams config) {
            this.context = context;
            this.callback = callback;
            this.config = config;
            this.deviceStore = new SocialTvConfig(context);
        }

        public final Context getContext() {
            return context;
        }

        public final AppRequestParams getConfig() {
            return config;
        }

        public final SocialTvConfig getDeviceStore() {
            return deviceStore;
        }

        // 同步调用
        public final NetResponse fetchResult() {
            // The request, including its timestamp and nonce, is built once here, so every retry
            // in sendRequest sends the same parameter values; LoginTask and UserAuthTask use this
            // method to run sub-tasks on the current background thread.
            NetRequest request = buildRequest();
            return sendRequest(request);
        }

        @Override
        protected NetResponse doInBackground(Void... params) {
            logInfo("doInBackground");
            return fetchResult();
        }

        /**
         * Runs on the UI thread; sendRequest returns a response on every path, so stdData is not
         * null here, and a task built with a null callback reports nothing.
         */
        @Override
        protected void onPostExecute(NetResponse stdData) {
            logInfo("onPostExecute");
            super.onPostExecute(stdData);
            if (callback != null) {
                JSONObject jobj = processResponse(stdData.getJson());
                callback.onResult(stdData.getResultCode(), jobj);
            }
        }

        /**
         * Called instead of onPostExecute once cancel has been requested; the response may be
         * absent, in which case onCancelled2 gets null.
         */
        @Override
        protected void onCancelled(NetResponse stdData) {
            logInfo("onCancelled");
            super.onCancelled(stdData);
            if (callback != null) {
                JSONObject jobj = stdData != null ? processResponse(stdData.getJson()) : null;
                callback.onCancelled2(jobj);
            }
        }

        /**
         * Each attempt returns at once with TOKEN_ERROR, URL_ERROR, NETWORK_ERROR or SERVER_ERROR
         * when the token, URL, network or JSON body is missing, and with OK on status 0. Any other
         * status, or a body without a numeric status, is kept as RESULT_ERROR and the loop tries
         * again; for example, three replies with status 5 return the third as RESULT_ERROR.
         */
        private NetResponse sendRequest(NetRequest request) {
            NetResponse data = null;
            int index = 0;
            do {
                // auth
                if (authToken == null) {
                    // Obtained once and reused for later attempts; only the refresh branch below
                    // replaces it.
                    authToken = obtainAuthToken(false);
                }
                logInfo("auth: " + authToken);
                if (authToken == null) {
                    return new NetResponse(NetResponse.ResultCode.TOKEN_ERROR);
                }

                // url
                String url = buildSignedUrl(request, authToken.token, authToken.key);
                if (url == null) {
                    return new NetResponse(NetResponse.ResultCode.URL_ERROR);
                }
                logInfo("url: " + request.getPath());

                // Checked on every attempt after signing, so a lost connection ends the loop
                // before any further fetch.
                if (!NetUtils.isNetworkAvailable(context)) {
                    return new NetResponse(NetResponse.ResultCode.NETWORK_ERROR);
                }
                JSONObject jobj;
                if ("https".equalsIgnoreCase(request.getScheme())) {
                    jobj = NetUtils.getJson(url, request.getOptions(), null, request.getHeaders(),
                            Arrays.asList(blankPair));
                } else {
                    jobj = NetUtils.getJson(url, request.getOptions(), null, request.getHeaders());
                }
                if (jobj == null) {
                    return new NetResponse(NetResponse.ResultCode.SERVER_ERROR);
                }
                logInfo("result status: " + jobj.optInt("status"));

                try {
                    int status = jobj.getInt("status");

                    if (status == 0) {
                        return new NetResponse(NetResponse.ResultCode.OK, jobj);

                    } else if (106 == status
                            || 108 == status
                            || 19 == status
                            || 22 == status) {
                        // these statuses make the next attempt use a freshly obtained auth token
                        authToken = obtainAuthToken(true);
                        // The refreshed token is kept for the next attempt; if refreshing returned
                        // null, the next attempt asks again with force false and returns
                        // TOKEN_ERROR if that also fails. On the last attempt, this result is
                        // returned as is.
                        data = new NetResponse(NetResponse.ResultCode.RESULT_ERROR, jobj);

                    } else {
                        data = new NetResponse(NetResponse.ResultCode.RESULT_ERROR, jobj);
                    }
                } catch (Exception e) {
                    // Reached when getInt cannot read a numeric status; the JSON is still passed
                    // on with RESULT_ERROR.
                    e.printStackTrace();
                    data = new NetResponse(NetResponse.ResultCode.RESULT_ERROR, jobj);
                }

                index++;
            } while (index < maxRetries);

            // Reached only after the last attempt, and every path through the loop sets data
            // first, so this is the last RESULT_ERROR response.
            return data;
        }

        protected String buildSignedUrl(NetRequest request, String id, String sign) {
            if (request == null || request.getHeaders() == null || request.getScheme() == null
                    || request.getHost() == null || request.getPath() == null || request.getParams() == null) {
                return null;
            }

            StringBuilder buf = new StringBuilder();
            buf.append(request.getPath()).append("?");
            buf.append(NetUtils.buildQueryString(request.getParams()));
            String opaque = encryptParams(buf.toString(), id, sign);

            buf.append("&").append("opaque").append("=").append(opaque);

            buf.insert(0, request.getScheme() + "://" + request.getHost() + ":" + request.getPort());
            return buf.toString();
        }

        /**
         * Returns CryptoUtil's HMAC-SHA1 of src plus &token= and key, keyed with apikey; any null
         * input or any exception yields an empty opaque value rather than an error.
         */
        protected String encryptParams(String src, String key, String apikey) {
            String result = "";
            if (null == src || null == key || null == apikey) {
                return result;
            }
            try {
                StringBuilder buf = new StringBuilder();
                buf.append(src);
                buf.append("&").append("token").append("=").append(key);
                // getBytes uses the platform default charset for both the text and the key.
                result = CryptoUtil.hmacSha1(buf.toString().getBytes(), apikey.getBytes());

            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Returns 0 when there is no config or no uid; getUidText turns 0 into null, so a uid of 0
         * is never sent as a number.
         */
        protected int getUid() {
            int uid = config != null && config.hasUid() ? config.getUid() : 0;
            return uid;
        }

        protected String getUidText() {
            int uid = getUid();
            return uid != 0 ? String.valueOf(uid) : null;
        }

        protected String getUserId() {
            // The config wins when it has a user id; otherwise the value saved in this task's
            // SocialTvConfig is used. Device id and MAC below have no such fallback and are null
            // without a config.
            return config != null && config.getUserId() != null ? config.getUserId() : deviceStore.getUserId();
        }

        protected String getDeviceId() {
            String deviceid = config != null && config.getDeviceId() != null ? config.getDeviceId() : null;
            return deviceid;
        }

        protected String getMacAddress() {
            return config != null && config.getMacAddress() != null ? config.getMacAddress() : null;
        }

        protected abstract NetRequest buildRequest();

        protected abstract AuthToken obtainAuthToken(boolean force);

        protected abstract JSONObject processResponse(JSONObject result);

        protected abstract String getTag();

        /**
         * String.valueOf(1.8) yields "1.8", sent as apiver by every task here.
         */
        protected String getApiVersion() {
            return String.valueOf(1.8);
        }

        /**
         * With useFullOsVersion, INCREMENTAL is joined to RELEASE with no separator.
         */
        protected String getOsVersion() {
            String osver = Build.VERSION.RELEASE;
            if (config != null && config.useFullOsVersion()) {
                osver += Build.VERSION.INCREMENTAL;
            }
            return osver;
        }

        /**
         * Whole seconds: 12,345,678 ms gives "12345".
         */
        protected String getTimestamp() {
            return String.valueOf(System.currentTimeMillis() / 1000);
        }

        /**
         * A new Random is made per call, and the value may be negative; it is fixed in the request
         * once built.
         */
        protected String getNonce() {
            return String.valueOf(new Random().nextInt());
        }

        /**
         * Tags are VideoInfoManager: plus getTag, for example VideoInfoManager:GetMediaDetail, so
         * each task's lines can be filtered.
         */
        public void logInfo(String msg) {
            Log.i("VideoInfoManager:" + getTag(), msg);
        }

        public void logError(String msg) {
            Log.e("VideoInfoManager:" + getTag(), msg);
        }
    }
}
