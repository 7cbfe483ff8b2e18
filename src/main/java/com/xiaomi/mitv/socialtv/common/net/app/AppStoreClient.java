/*
 * Runs catalog queries against a remote service on background threads and hands each answer back
 * through a two-method callback. Each public fetch method builds one task subclass, starts it on
 * the shared AsyncTask thread pool and returns it so the caller can cancel it. Each task builds a
 * NetRequest. The base task's sendRequest then gets a token, signs the URL with HMAC-SHA1, checks
 * the network and sends, repeating while the JSON status is non-zero. Back on the main thread, the
 * task turns the JSON data field into a Bundle and calls onSuccess or onError, unless the
 * client-wide cancelled flag is set.
 */
package com.xiaomi.mitv.socialtv.common.net.app;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.xiaomi.mitv.socialtv.common.auth.AuthToken;
import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.net.NetRequest;
import com.xiaomi.mitv.socialtv.common.net.NetResponse;
import com.xiaomi.mitv.socialtv.common.net.NetResponse.ResultCode;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;
import com.xiaomi.mitv.socialtv.common.util.NetUtils;

/**
 * Instances come only from newInstance. A client holds the Context used for the network check and
 * the config that supplies the client id and version code for every request path.
 */
public class AppStoreClient {

    private static final String TAG = AppStoreClient.class.getSimpleName();
    /**
     * One-element array that sendRequest wraps with Arrays.asList on every https call. The list is
     * a fixed-size view backed by this single shared static array.
     */
    private static final String[] EMPTY_STRINGS = new String[] {
        ""
    };

    private final Context context;
    private final AppRequestParams netConfig;

    /**
     * Read by every task's onPostExecute. While it is true, finished tasks of this client drop
     * their result without calling the callback. Unlike AsyncTask.cancel, it does not route the
     * task to onCancelled.
     */
    private boolean cancelled = false;

    private AppStoreClient(Context context, AppRequestParams netConfig) {
        this.context = context;
        this.netConfig = netConfig;
    }

    /**
     * Returns a new client on each call. The context and config are stored as given and are not
     * checked for null here.
     */
    public static AppStoreClient newInstance(Context context, AppRequestParams netConfig) {
        return new AppStoreClient(context, netConfig);
    }

    /**
     * Both methods run on the main thread, because the tasks call them from onPostExecute or
     * onCancelled. onSuccess receives a Bundle whose result entry holds the reply's data field as
     * a string, and onError receives a short reason text.
     */
    public interface Callback2 {
        void onSuccess(Bundle bundle);

        void onError(String desc);
    }

    /**
     * Passes the package names and the fixed detail level 1 to PackageInfoTask. Like every fetch
     * method here, it runs the task on THREAD_POOL_EXECUTOR so several requests can proceed in
     * parallel. An AsyncTask runs only once, so each fetch needs its own call.
     */
    public RequestTask fetchPackageInfo(List<String> packageIds, Callback2 callback) {
        RequestTask requestTask = new PackageInfoTask(packageIds, 1, callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    public RequestTask fetchDetail(String appId, Callback2 callback) {
        RequestTask requestTask = new DetailTask(appId, callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    /**
     * The argument order differs from SearchTask's constructor: name, filter, page, size here
     * become name, page, size, filter there.
     */
    public RequestTask searchApps(String name, String filter, int page, int size,
            Callback2 callback) {
        RequestTask requestTask = new SearchTask(name, page, size, filter, callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    /**
     * Uses FilterTask's short constructor, so the page size is 10 and orderby is 7.
     */
    public RequestTask fetchFilteredApps(String filterId, int page, Callback2 callback) {
        RequestTask requestTask = new FilterTask(filterId, page, callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    public RequestTask fetchLayout(Callback2 callback) {
        RequestTask requestTask = new LayoutTask(callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    public RequestTask fetchBanners(Callback2 callback) {
        RequestTask requestTask = new BannerTask(callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    /**
     * Sends the /app/filter request with DefaultFilterTask's fixed ids value, not the
     * /app/mobile/category request that fetchFilters sends.
     */
    public RequestTask fetchCategories(Callback2 callback) {
        RequestTask requestTask = new DefaultFilterTask(callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    /**
     * The album id becomes the last path segment, and the reply's data must be a JSON object.
     */
    public RequestTask fetchAlbum(int id, Callback2 callback) {
        RequestTask requestTask = new AlbumTask(id, callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    public RequestTask fetchTopCharts(Callback2 callback) {
        RequestTask requestTask = new TopChartsTask(callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    public RequestTask fetchLatestCharts(Callback2 callback) {
        RequestTask requestTask = new LatestChartsTask(callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    /**
     * Sends /app/mobile/category through CategoryTask and parses the reply's data as a JSON array.
     */
    public RequestTask fetchFilters(Callback2 callback) {
        RequestTask requestTask = new CategoryTask(callback);
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return requestTask;
    }

    /**
     * Template for every request. Subclasses supply buildRequest, parseResponse and getAuthToken,
     * while this class owns sending, signing, retrying and delivering the outcome. As an inner
     * class it reads the client's context, netConfig and cancelled flag.
     */
    public abstract class RequestTask extends AsyncTask<Void, Void, NetResponse> {

        private final Callback2 callback;

        public RequestTask(Callback2 callback) {
            this.callback = callback;
        }

        /**
         * Filled by the first getAuthToken call that returns non-null. Retries inside sendRequest
         * then reuse the same token instead of asking again.
         */
        private AuthToken authToken;

        @Override
        protected NetResponse doInBackground(Void... params) {
            // Both buildRequest and the whole send loop run here, on a pool thread rather than the
            // main thread.
            Log.d(TAG, "doInBackground");
            return sendRequest(buildRequest());
        }

        @Override
        protected void onCancelled(NetResponse result) {
            // AsyncTask calls this on the main thread instead of onPostExecute once cancel was
            // requested. The result is whatever doInBackground returned and may be null, so both
            // the result and its JSON are checked before the JSON is added to the error text.
            Log.d(TAG, "onCancelled");
            super.onCancelled(result);
            if (callback != null) {
                String desc = null;
                if (result != null && result.getJson() != null) {
                    desc = "cancel request : " + result.getJson().toString();
                } else {
                    desc = "cancel request : ";
                }
                callback.onError(desc);
            }
        }

        @Override
        protected void onPostExecute(NetResponse result) {
            // Runs on the main thread with the NetResponse from sendRequest. Only ResultCode.OK
            // leads to parseResponse. Any other code goes to onError as its string form, for
            // example NETWORK_ERROR when no connection was found.
            Log.d(TAG, "onPostExecute ");
            super.onPostExecute(result);
            // This flag belongs to the client, so setting it silences every task of that client,
            // not just this one.
            if (cancelled) {
                Log.d(TAG, "has cancel request ,do not call callback.");
                return;
            }
            if (callback != null) {
                // result is not null here, because sendRequest assigns it before every break out
                // of its loop.
                if (ResultCode.OK.equals(result.getResultCode())) {
                    try {
                        Bundle bundle = parseResponse(result.getJson());
                        callback.onSuccess(bundle);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onError("get bundle data error!");
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.onError("get bundle data error!");
                    }
                } else {
                    callback.onError(result.getResultCode().toString());
                }
            }
        }

        protected abstract NetRequest buildRequest();

        protected abstract Bundle parseResponse(JSONObject json) throws JSONException;

        /**
         * get auth token for request
         */
        protected abstract AuthToken getAuthToken();

        /**
         * Sends the request, retrying up to three times while the server
         * answers with a non-zero status.
         */
        protected NetResponse sendRequest(NetRequest request) {
            // Each pass through the loop is one attempt. Checks run in this order: token, URL,
            // network, then send. A failure in any of the first three stops at once with its own
            // code and does not count as a try.
            NetResponse result = null;

            // Counts attempts whose reply had a non-zero or unreadable status. Trace: statuses 1,
            // 1, 1 raise the count to 1, 2 and 3; at 3 the loop ends with RESULT_ERROR holding the
            // last JSON, so there are at most three sends in all.
            int tryCount = 0;
            while (true) {
                JSONObject jsonObject = null;
                // Asked for only once per task, because the field keeps the value. A null token
                // ends the loop with TOKEN_ERROR and nothing is sent.
                if (authToken == null) {
                    authToken = getAuthToken();
                }
                if (authToken == null) {
                    result = new NetResponse(ResultCode.TOKEN_ERROR);
                    break;
                }

                // The token's token field is signed as the client id and its secret is the HMAC
                // key. The URL is rebuilt on each attempt from the same inputs.
                String url = buildSignedUrl(request, authToken.token, authToken.secret);
                if (url == null) {
                    result = new NetResponse(ResultCode.URL_ERROR);
                    break;
                }

                // Checked on every attempt, so losing the connection between tries ends with
                // NETWORK_ERROR instead of another send.
                if (!NetUtils.isNetworkAvailable(context)) {
                    result = new NetResponse(ResultCode.NETWORK_ERROR);
                    break;
                }

                // The https branch sends no body. The http branch passes the body from
                // encryptPostBody, which is null for non-POST requests. Every task in this class
                // sets http, so each takes the second branch.
                if ("https".equalsIgnoreCase(request.getScheme())) {
                    jsonObject = NetUtils.doHttpsRequest(url, request.getMethod(),
                            Arrays.asList(EMPTY_STRINGS));
                } else {
                    jsonObject = NetUtils.doHttpRequest(url,
                            encryptPostBody(request, authToken.secret), null, request.getMethod());
                }

                // A reply without a readable int status, for example one missing the field, falls
                // into the catch and counts as a failed try, just like a non-zero status.
                if (jsonObject != null) {
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 0) {
                            result = new NetResponse(ResultCode.OK, jsonObject);
                            break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    // A null JSON reply is not retried; it ends the loop with SERVER_ERROR.
                    result = new NetResponse(ResultCode.SERVER_ERROR);
                    break;
                }

                tryCount++;

                if (tryCount >= 3) {
                    result = new NetResponse(ResultCode.RESULT_ERROR, jsonObject);
                    break;
                }
            }

            return result;
        }

        protected String buildSignedUrl(NetRequest request, String clientId, String ssec) {
            String retUrl = null;
            if (request != null && clientId != null && ssec != null) {
                StringBuilder buffer = new StringBuilder();
                buffer.append(request.getPath()).append("?");
                buffer.append(NetUtils.buildQueryString(request.getParams()));
                String opaque = signContent(buffer.toString(), clientId, ssec);
                buffer.append("&").append("opaque")
                        .append("=").append(opaque);
                buffer.insert(0, request.getScheme() + "://" + request.getHost() +
                        ":" + request.getPort());
                retUrl = buffer.toString();
            }
            return retUrl;
        }

        /**
         * Appends &token= and the client id to the given path and query, then takes HMAC-SHA1 of
         * the result keyed with the secret. Both strings become bytes in the platform default
         * charset. The token is only inside the signed content, not in the final URL. Any
         * exception returns the empty string as the signature, and the request is still sent.
         */
        protected String signContent(String url, String clientId, String ssec) {
            String sig = "";
            try {
                StringBuilder buffer = new StringBuilder();
                buffer.append(url);
                buffer.append("&").append("token")
                        .append("=").append(clientId);
                Log.d(TAG, "content: " + url);
                String content = buffer.toString();
                sig = CryptoUtil.hmacSha1(content.getBytes(), ssec.getBytes());
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return sig;
        }

        /**
         * Encrypts the request body with AES keyed by the secret, only for POST requests. Any
         * other method, a null secret or request, or any exception during encryption yields null,
         * which sendRequest then passes as the body.
         */
        protected String encryptPostBody(NetRequest request, String ssec) {
            if (ssec != null && request != null && "POST".equalsIgnoreCase(request.getMethod())) {
                try {
                    String body = request.getBody();
                    Log.d("Network", "post body: " + body);
                    return CryptoUtil.encryptAes(body, ssec);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

    }

    /**
     * Queries /app/filter for the given filter ids with paging. It keeps the inherited parsing, so
     * the reply's data must be a JSON array.
     */
    private class FilterTask extends JsonArrayTask {

        private final String ids;
        private final int size;
        private final int page;
        private final int orderBy;

        public FilterTask(String filterIds, int page, int size, int orderby,
                Callback2 callback) {
            super(callback);
            this.ids = filterIds;
            this.page = page;
            this.size = size;
            this.orderBy = orderby;
        }

        /**
         * Trace: fetchFilteredApps with ids 3 and page 2 ends here and sends ids=3, page=2,
         * size=10, orderby=7.
         */
        public FilterTask(String filterIds, int page, Callback2 callback) {
            this(filterIds, page, 10, 7, callback);
        }

        @Override
        protected NetRequest buildRequest() {
            // Path shape shared by every task: endpoint, client id, version code, then the fixed
            // segment 15, as in /app/filter/{clientId}/{versionCode}/15. With a null netConfig the
            // path carries the text null and the version 0.
            StringBuilder path = new StringBuilder();
            path.append("/app/filter");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            request.addParam("ids", ids);
            request.addParam("page", String.valueOf(page));
            request.addParam("size", String.valueOf(size));
            request.addParam("orderby", orderBy);
            return request;
        }

    }

    /**
     * Asks about several packages in one request. The packages and vers parameters are parallel
     * comma lists of the same length.
     */
    private class PackageInfoTask extends JsonArrayTask {

        private final List<String> packageNames;
        private final int detailLevel;

        public PackageInfoTask(List<String> packageNames, int detailLevel,
                Callback2 callback) {
            super(callback);
            this.packageNames = packageNames;
            this.detailLevel = detailLevel;
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/packageinfo");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("packages", joinList(packageNames));

            // Sends each package's list index as its version, so three names give vers=0,1,2.
            List<String> vers = new ArrayList<String>();
            for (int i = 0; i < packageNames.size(); ++i) {
                vers.add(String.valueOf(i));
            }
            request.addParam("vers", joinList(vers));
            request.addParam("detail", String.valueOf(detailLevel));

            request.addParam("key", "");
            return request;
        }

        /**
         * Overrides the array parsing: the data field is read with getString and passed on as
         * text.
         */
        @Override
        protected Bundle parseResponse(JSONObject json) throws JSONException {
            String data = json.getString("data");
            Bundle bundle = new Bundle();
            bundle.putString("result", data);
            return bundle;
        }
    }

    /**
     * Fetches one app whose id is the last path segment. getJSONObject throws unless data is an
     * object, and onPostExecute turns that into onError.
     */
    private class DetailTask extends JsonArrayTask {

        private final String appId;

        public DetailTask(String appId, Callback2 callback) {
            super(callback);
            this.appId = appId;
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/detail");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("").append("/").append(appId);
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            return request;
        }

        @Override
        protected Bundle parseResponse(JSONObject json) throws JSONException {
            JSONObject data = json.getJSONObject("data");
            Bundle bundle = new Bundle();
            bundle.putString("result", data.toString());
            return bundle;
        }

    }

    /**
     * Same endpoint as FilterTask, but with a fixed ids value and no page, size or orderby
     * parameters.
     */
    private class DefaultFilterTask extends JsonArrayTask {

        public DefaultFilterTask(Callback2 callback) {
            super(callback);
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/filter");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("ids", "56,0");
            request.addParam("key", "");
            return request;
        }

    }

    private class SearchTask extends JsonArrayTask {

        private final String name;
        private final int size;
        private final int page;
        private final String filter;

        public SearchTask(String appName, int page, int size, String filter, Callback2 callback) {
            super(callback);
            this.name = appName;
            this.size = size;
            this.page = page;
            this.filter = filter;
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/search");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            request.addParam("name", name);
            request.addParam("page", String.valueOf(page));
            request.addParam("size", String.valueOf(size));
            // The filter parameter is sent only when it is non-null, so a null filter searches
            // without one.
            if (filter != null) {
                request.addParam("filter", filter);
            }
            if (netConfig.isOptionEnabled()) {
            }
            return request;
        }
    }

    /**
     * Requests /app/ctrl/layout with only the key parameter; the reply's data must be a JSON
     * array.
     */
    private class LayoutTask extends JsonArrayTask {

        public LayoutTask(Callback2 callback) {
            super(callback);
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/ctrl/layout");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            return request;
        }

    }

    /**
     * Requests /app/ctrl/banner with only the key parameter; the reply's data must be a JSON
     * array.
     */
    private class BannerTask extends JsonArrayTask {

        public BannerTask(Callback2 callback) {
            super(callback);
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/ctrl/banner");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            return request;
        }

    }

    /**
     * Requests /app/mobile/topcharts with only the key parameter and parses data as an array.
     */
    private class TopChartsTask extends JsonArrayTask {

        public TopChartsTask(Callback2 callback) {
            super(callback);
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/mobile/topcharts");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            return request;
        }

    }

    /**
     * Requests /app/mobile/latestcharts with only the key parameter and parses data as an array.
     */
    private class LatestChartsTask extends JsonArrayTask {

        public LatestChartsTask(Callback2 callback) {
            super(callback);
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/mobile/latestcharts");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            return request;
        }

    }

    /**
     * Requests /app/mobile/category with only the key parameter and parses data as an array.
     */
    private class CategoryTask extends JsonArrayTask {

        public CategoryTask(Callback2 callback) {
            super(callback);
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/mobile/category");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("");
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            return request;
        }

    }

    private class AlbumTask extends JsonArrayTask {

        private final int albumId;

        public AlbumTask(int id, Callback2 callback) {
            super(callback);
            this.albumId = id;
        }

        @Override
        protected NetRequest buildRequest() {
            StringBuilder path = new StringBuilder();
            path.append("/app/album");
            path.append("/").append(getClientId());
            path.append("/").append(getVersionCode());
            path.append("/").append("15").append("").append("").append("/").append(albumId);
            Log.d(TAG, "path: " + path.toString());
            String host = "catalog-service.example";
            NetRequest request = new NetRequest.Builder(host, path.toString())
                    .setSchemeAndPort("http", 80)
                    .build();
            request.addParam("key", "");
            return request;
        }

        /**
         * Overrides the array parsing because an album reply carries a single object in data.
         */
        @Override
        protected Bundle parseResponse(JSONObject json) throws JSONException {
            JSONObject data = json.getJSONObject("data");
            Bundle bundle = new Bundle();
            bundle.putString("result", data.toString());
            return bundle;
        }

    }

    /**
     * 请求result为jsonarray类型，存放至bundle，key为"result"
     */
    private abstract class JsonArrayTask extends RequestTask {

        public JsonArrayTask(Callback2 callback) {
            super(callback);
        }

        /**
         * sendRequest calls this at most once per task, because the first non-null token is cached
         * there. The token is logged through getTokenInfo.
         */
        @Override
        protected AuthToken getAuthToken() {
            AuthToken authToken = AuthToken.create("", "");
            Log.d(TAG, "authToken: " + authToken.getTokenInfo());
            return authToken;
        }

        /**
         * Used by every task that does not override it. getJSONArray throws if data is missing or
         * not an array, and onPostExecute turns that into onError.
         */
        @Override
        protected Bundle parseResponse(JSONObject json) throws JSONException {
            JSONArray data = json.getJSONArray("data");
            Bundle bundle = new Bundle();
            bundle.putString("result", data.toString());
            return bundle;
        }
    }

    /**
     * Falls back to 0 without a config, and that 0 then appears in the request path.
     */
    private int getVersionCode() {
        if (netConfig != null) {
            return netConfig.getVersionCode();
        }
        return 0;
    }

    /**
     * Falls back to null without a config, which StringBuilder writes into the path as the text
     * null.
     */
    private String getClientId() {
        if (netConfig != null) {
            return netConfig.getClientId();
        }
        return null;
    }

    /**
     * Joins the items with commas and trims the one trailing comma. Trace: [a, b] builds a,b, and
     * then a,b. An empty list gives an empty string, a null element appears as null, and a null
     * list throws.
     */
    private String joinList(List<String> list) {
        StringBuilder builder = new StringBuilder();
        for (String s : list) {
            builder.append(s).append(",");
        }
        if (builder.toString().endsWith(",")) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

}
