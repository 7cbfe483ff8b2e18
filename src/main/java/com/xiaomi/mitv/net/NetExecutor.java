/*
 * Runs one HttpRequest synchronously or on AsyncTask's thread pool and decodes the body into a
 * requested type through JsonDecoder. Each attempt first checks a process-wide HttpCache keyed by
 * the request's toString and drops expired entries. It goes to the network only when no cached
 * body is found, and stores successful bodies back when caching is on. Non-OK statuses are retried
 * up to the configured count, capped at three. The cache is static, so every executor in the
 * process shares it.
 */
package com.xiaomi.mitv.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.json.JsonDecoder;
import com.xiaomi.mitv.error.CodedException;
import com.xiaomi.mitv.http.Call;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpClient2;
import com.xiaomi.mitv.http.HttpRequest;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.http.ErrorCode;
import com.xiaomi.mitv.http.CacheFactory;
import com.xiaomi.mitv.http.HttpCache;
import com.xiaomi.mitv.util.longpack.LongPacker;
import com.xiaomi.mitv.log.SocialLogger;

public class NetExecutor {
    /**
     * volatile for the double-checked creation in initCache; it stays null until initCache first
     * runs, and until then the lookups in doRequest are skipped.
     */
    private static volatile HttpCache cache;
    private static int cacheSize = 10 * 1024 * 1024; // 10M;
    private int retries = 0;
    /**
     * Entry lifetime in milliseconds: 12 * 1000 * 60 * 60 = 43,200,000.
     */
    private int cacheMaxAge = 12 * 1000 * 60 * 60;// 12h
    private boolean cacheEnabled = false;
    private boolean clearCacheFirst = false;
    private Context context;
    private HttpRequest request;
    /**
     * Optional hook called with the request before each network attempt; it is not called when a
     * cache hit satisfies the attempt.
     */
    public RequestListener listener;

    public interface RequestListener {
        public void onRequest(HttpRequest request);
    }

    public NetExecutor(Context context, HttpRequest request) {
        this.context = context;
        this.request = request;
    }

    /**
     * Returns this for chaining; values above three are capped when a request runs.
     */
    public NetExecutor setRetries(int count) {
        this.retries = count;
        return this;
    }

    private static void initCache(Context context) {
        if (cache == null) {
            synchronized (HttpCache.class) {
                if (cache == null) {
                    cache = CacheFactory.create(context, cacheSize);
                    cache.initialize();
                }
            }
        }
    }

    private static HttpCache.CacheEntry createCacheEntry(int ttl, String data) {
        HttpCache.CacheEntry entry = new HttpCache.CacheEntry();
        entry.data = data.getBytes();
        // Expiry is absolute wall-clock time: an entry stored at time t with the default ttl
        // expires at t + 43,200,000.
        entry.expiry = System.currentTimeMillis() + ttl;
        return entry;
    }

    public <T> Call<T> fetch(final Class<T> clazz) {
        // The returned Call captures clazz, and each execute or executeAsync runs a full
        // cache-and-network cycle with its own retry budget.
        return new Call<T>() {
            @Override
            public HttpResponse2<T> execute() {
                return doRequest(clazz);
            }

            @Override
            public void executeAsync(final Callback2<HttpResponse2<T>> callback) {

                // THREAD_POOL_EXECUTOR lets several calls run in parallel rather than one after
                // another; onPostExecute then delivers the result on the main thread.
                new AsyncTask<Void, Void, HttpResponse2<T>>() {

                    @Override
                    protected HttpResponse2<T> doInBackground(Void... params) {
                        return doRequest(clazz);
                    }

                    @Override
                    protected void onPostExecute(HttpResponse2<T> result) {
                        deliver(result);
                    }


                    private void deliver(HttpResponse2<T> result) {
                        // A null callback is allowed, and the result is then dropped.
                        if (callback != null) {
                            callback.onResult(result);
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        };
    }

    public Call<String> fetchString() {
        return fetch(String.class);
    }

    private <T2> HttpResponse2<T2> doRequest(Class<T2> clazz) {
        HttpResponse2<String> response = null;
        boolean needRetry = false;
        int retry = retries;
        // Maximum retry retries is three
        if (retry > 3) {
            retry = 3;
        }
        // Each pass tries the cache and then the network; the loop ends on OK or when the retry
        // budget runs out.
        do {
            response = null;
            String cacheKey = request.toString();
            if (cache != null) {
                // Removing the entry first makes the lookup below miss, so this attempt goes to
                // the network.
                if (clearCacheFirst) {
                    cache.remove(cacheKey);
                }
                HttpCache.CacheEntry entry = cache.get(cacheKey);
                if (entry != null) {
                    if (entry.isExpired()) {
                        SocialLogger.debug("%s", "cache expire");
                        cache.remove(cacheKey);
                    } else {
                        String cachedData = LongPacker.bytesToText(entry.data);
                        // If the bytes can't be turned back into text, response stays null and the
                        // attempt falls through to the network.
                        if (cachedData != null) {
                            response = new HttpResponse2<String>(cachedData);
                        }
                        SocialLogger.debug("get cache data : %s", cachedData != null && !TextUtils.isEmpty(cachedData));
                    }
                }
            }
            if (response == null) {
                response = requestOnce(context, request);
                // Only OK responses with a non-null body are stored, and only when caching is on;
                // initCache creates the shared cache the first time it is needed.
                if(response.getStatus()==ErrorCode.OK&&response.getBody()!=null&&cacheEnabled){
                    initCache(context);
                    SocialLogger.debug("put cache data : %s" ,!TextUtils.isEmpty(response.getBody()));
                    cache.put(cacheKey,createCacheEntry(cacheMaxAge,response.getBody()));
                }
            }
            switch (response.getStatus()) {
                case OK:
                    try {
                        // String callers get the raw response with no JSON decoding; other classes
                        // go through JsonDecoder, and a decoding CodedException becomes an error
                        // response with its code and message.
                        HttpResponse2<T2> result = clazz == String.class ? (HttpResponse2<T2>) response : new HttpResponse2<T2>(JsonDecoder.parseJson(clazz, response.getBody()));
                        return result;
                    } catch (CodedException e) {
                        return new HttpResponse2<T2>(e.getCode(), e.getMessage());
                    }
                case NETWORK_ERROR:
                case SERVER_ERROR:
                    // Post-decrement: with retry at 2, the checks see 2, 1 and 0, which gives two
                    // retries after the first try, or three attempts in all.
                    needRetry = retry-- > 0;
                    if (needRetry) {
                        waitBeforeRetry();
                    }
                    break;
                // Other statuses also use up the retry budget, but they retry at once with no
                // wait.
                default:
                    Log.d("NetExecutor", "default response :" + response);
                    needRetry = retry-- > 0;
            }
        } while (needRetry);
        // Reached only after the last failed attempt; that attempt's status and message are passed
        // on in a response of the requested type.
        return new HttpResponse2<T2>(response.getStatus(), response.getMessage());

    }

    private void waitBeforeRetry() {
        try {
            // A fixed 250 ms pause on the calling thread; an interrupt only ends the pause early.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private HttpResponse2<String> requestOnce(Context context, HttpRequest request) {
        if (listener != null) {
            listener.onRequest(request);
        }
        // Without a network, nothing is sent and a NETWORK_ERROR response comes back, which the
        // retry loop treats like any other network failure.
        if (!HttpClient2.isNetworkAvailable(context)) {
            return new HttpResponse2<String>(ErrorCode.NETWORK_ERROR, "no available network");
        } else {
            return HttpClient2.execute(request);
        }
    }
}
