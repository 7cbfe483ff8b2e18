/*
 * Sends HTTP or HTTPS requests with HttpURLConnection and wraps every outcome in HttpResponse2
 * rather than throwing. doHttpRequest opens the connection directly. doHttpsRequest first installs
 * a TLS socket factory and a hostname verifier. doHttpsRequestPinned supplies a verifier that also
 * checks the host against a list. Every path ends in executeRequest, which sets timeouts, headers
 * and body, reads the reply and disconnects. The static helpers check connectivity and join
 * name/value pairs into cookie or query strings.
 */
package com.xiaomi.mitv.phone.tvassistant.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.socialtv.common.util.StreamUtil;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.NameValuePair;

public class NetClient {

    /**
     * parameters are sent as request headers, not as query or body fields. An empty or malformed
     * URL gives URL_ERROR with code 62002, and an IOException from openConnection gives 62005.
     */
    public static HttpResponse2 doHttpRequest(String method, String urlString, String body,
                                              List<NameValuePair> parameters) {
        Log.d("NetClient", "do http urlString:" + urlString);
        if (TextUtils.isEmpty(urlString)) {
            return new HttpResponse2(HttpResponse2.ResultStatus.URL_ERROR, 62002);
        }

        try {
            URL url = new URL(urlString);
            // An https URL also works here, since HttpsURLConnection extends HttpURLConnection,
            // but the platform's default TLS settings then apply.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            return executeRequest(method, urlConnection, body, parameters);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new HttpResponse2(HttpResponse2.ResultStatus.URL_ERROR, 62002);
        } catch (IOException e) {
            e.printStackTrace();
            return new HttpResponse2(HttpResponse2.ResultStatus.URL_ERROR, 62005);
        }
    }

    /**
     * urlString must use https, because the connection is cast to HttpsURLConnection. A null
     * trustManagers array makes SSLContext use the platform's default trust managers. The given
     * verifier applies to this connection only.
     */
    @SuppressLint("TrulyRandom")
    public static HttpResponse2 doHttpsRequest(String method, String urlString, String body,
                                               TrustManager[] trustManagers,
                                               HostnameVerifier hostnameVerifier,
                                               List<NameValuePair> parameters) {
        Log.d("NetClient", "do https urlString:" + urlString);
        if (TextUtils.isEmpty(urlString)) {
            return new HttpResponse2(HttpResponse2.ResultStatus.URL_ERROR, 62002);
        }

        try {
            URL url = new URL(urlString);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();

            // A fresh SSLContext is built on each call, so the trust managers affect only this
            // connection.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());

            httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            httpsURLConnection.setHostnameVerifier(hostnameVerifier);
            return executeRequest(method, httpsURLConnection, body, parameters);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new HttpResponse2(HttpResponse2.ResultStatus.URL_ERROR, 62002);
        } catch (IOException e) {
            e.printStackTrace();
            return new HttpResponse2(HttpResponse2.ResultStatus.URL_ERROR, 62005);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return new HttpResponse2(HttpResponse2.ResultStatus.URL_ERROR, 62004);
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return new HttpResponse2(HttpResponse2.ResultStatus.URL_ERROR, 62003);
        }
    }

    // accepts only the listed host names, or any host when the list is empty
    public static HttpResponse2 doHttpsRequestPinned(String method, String urlString, String body,
                                                     final List<String> pins,
                                                     List<NameValuePair> parameters) {
        // The platform's default check runs first, so a listed host still needs a matching
        // certificate. The list is matched against the whole host name, ignoring case: a pin
        // "TV.Local" accepts "tv.local" but not "a.tv.local".
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                    return false;
                }
                if (pins != null && pins.size() > 0) {
                    Iterator<String> it = pins.iterator();
                    while (it.hasNext()) {
                        String pin = it.next();
                        if (pin.equalsIgnoreCase(hostname)) {
                            return true;
                        }
                    }
                    return false;
                }
                return true;
            }
        };

        // null lets the platform's default trust managers check the certificate chain
        TrustManager[] trustManagers = null;

        return doHttpsRequest(method, urlString, body, trustManagers, hostnameVerifier, parameters);
    }

    private static HttpResponse2 executeRequest(String method, HttpURLConnection conn, String body,
                                                List<NameValuePair> parameters) {

        InputStream is = null;

        try {
            // 30-second timeouts bound both connecting and each read.
            conn.setReadTimeout(30000 /* milliseconds */);
            conn.setConnectTimeout(30000 /* milliseconds */);
            conn.setRequestMethod(method);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply comes back as SERVER_ERROR carrying that
            // status code.
            conn.setInstanceFollowRedirects(false);

            if (parameters != null && parameters.size() > 0) {
                for (NameValuePair parameter : parameters) {
                    // A pair with a null name or value is skipped. Because setRequestProperty
                    // replaces, a repeated name keeps only its last value.
                    if (parameter != null && parameter.getName() != null && parameter.getValue() != null) {
                        conn.setRequestProperty(parameter.getName(), parameter.getValue());
                        Log.d("NetClient", "property name:" + parameter.getName() + ",property value:" + parameter.getValue());
                    }
                }
            }

            // Only GET and POST get explicit setup. Any other method is sent as set, without a
            // body.
            if ("GET".equalsIgnoreCase(method)) {
                conn.setDoInput(true);
                conn.setDoOutput(false);
            } else if ("POST".equalsIgnoreCase(method)) {
                conn.setDoOutput(true);
                // An empty POST body writes nothing. Otherwise Content-Length is the UTF-8 byte
                // count, not the character count; for example, "é" counts as 2.
                if (!TextUtils.isEmpty(body)) {
                    byte[] bytes = body.getBytes("UTF-8");
                    conn.setFixedLengthStreamingMode(bytes.length);
                    OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                    os.write(bytes);
                    os.flush();
                    os.close();
                }
            }

            // Starts the query
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success. A 204 or 404, for example, becomes SERVER_ERROR with
            // that code and no data.
            if (responseCode == HttpURLConnection.HTTP_OK) {

                is = conn.getInputStream();

                // Convert the InputStream into a string
                String contentAsString = StreamUtil.readString(is, "UTF-8");
                return new HttpResponse2(HttpResponse2.ResultStatus.OK, contentAsString, 200);
            }
            return new HttpResponse2(HttpResponse2.ResultStatus.SERVER_ERROR, responseCode);
        } catch (IOException e) {
            e.printStackTrace();
            // Every IOException during setup, sending or reading maps to 62001, so a timeout
            // cannot be told apart from other I/O failures.
            return new HttpResponse2(HttpResponse2.ResultStatus.SERVER_ERROR, 62001);
        } finally {
            // Runs on every return, so the stream is closed and the connection released even after
            // errors.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null)
                conn.disconnect();
        }

    }

    /**
     * Returns true while the active network is connected or still connecting, so a request may
     * still fail right afterward.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Joins name=value pairs with "; " and does not URL-encode them.
     */
    public static String toCookieString(List<NameValuePair> params) {
        return join(params, "; ", false);
    }

    /**
     * URL-encodes names and values as UTF-8, so "a b" becomes "a+b", and joins the pairs with "&".
     */
    public static String toQueryString(List<NameValuePair> params) {
        return join(params, "&", true);
    }

    private static String join(List<NameValuePair> params, String separator, boolean encoding) {
        String retStr;
        // A null or empty list gives "". Pairs with a null value are skipped, and an encoding
        // failure makes the whole result null.
        if (params != null && params.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (NameValuePair param : params) {
                try {
                    if (param.getValue() == null)
                        continue;
                    if (encoding) {
                        sb.append(URLEncoder.encode(param.getName(), "UTF-8"));
                    } else {
                        sb.append(param.getName());
                    }
                    sb.append("=");
                    if (encoding) {
                        sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    } else {
                        sb.append(param.getValue());
                    }
                    sb.append(separator);
                } catch (UnsupportedEncodingException e1) {
                    Log.d("NetClient", "Failed to convert param " + " to string: " + e1.toString());
                    return null;
                }
            }
            if (sb.length() > 0) {
                // Removes the last character of the trailing separator: "a=1&b=2&" becomes
                // "a=1&b=2". If every value was null, the buffer is empty and "" is returned.
                sb = sb.deleteCharAt(sb.length() - 1);
            }
            retStr = sb.toString();
        } else {
            retStr = "";
        }
        return retStr;
    }
}
