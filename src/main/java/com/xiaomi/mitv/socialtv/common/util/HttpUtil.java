/*
 * Performs blocking HTTP GET or POST calls through HttpURLConnection and wraps the outcome in a
 * NetResponse, plus helpers that check connectivity and form-encode parameters. request starts
 * from URL_ERROR, moves to SERVER_ERROR once the URL parses, and is set to OK only on HTTP 200,
 * when the whole body is read and stored as a JSON string under "data". Failures are printed, not
 * thrown, so callers must read the result code. EndOfStreamInputStream wraps the response stream
 * so that reads after the end keep returning -1.
 */
package com.xiaomi.mitv.socialtv.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.socialtv.common.net.NetResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtil {

    private static final String TAG = "SocialNetwork";

    /**
     * Http 请求.
     *
     * @param url     请求的URL路径.
     * @param data    请求提交到服务器的数据.
     * @param verb    请求的HTTP方法(GET/POST).
     *
     * @return 服务器的响应信息.
     */
    public static NetResponse request(String url, String data, String cookie, String verb, String contenttype) {
        // An empty or null url returns this URL_ERROR response without any network access.
        NetResponse resp = new NetResponse(NetResponse.ResultCode.URL_ERROR);

        String result = null;
        URL realUrl = null;
        BufferedReader reader = null;
        HttpURLConnection urlConnection = null;

        if (TextUtils.isEmpty(url)) {
            return resp;
        }

        try {
            realUrl = new URL(url);
            Log.d(TAG, "url: " + realUrl);

            // From here, IO or JSON failures keep SERVER_ERROR, because the catch blocks replace
            // resp only on MalformedURLException.
            resp = new NetResponse(NetResponse.ResultCode.SERVER_ERROR);
            // open connection
            urlConnection = (HttpURLConnection) realUrl.openConnection();
            // set header
            urlConnection.setReadTimeout(15 * 1000);
            // The read timeout is 15 s and the connect timeout is 30 s; expiry throws
            // SocketTimeoutException, an IOException handled below.
            urlConnection.setConnectTimeout(30 * 1000);
            if (cookie != null && !cookie.isEmpty())
                urlConnection.setRequestProperty("Cookie", cookie);
            // An unknown verb makes setRequestMethod throw ProtocolException, caught as
            // IOException. Verbs other than GET and POST are sent without the input or output
            // setup below.
            urlConnection.setRequestMethod(verb);
            // set content
            if ("GET".equalsIgnoreCase(verb)) {
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
            } else if ("POST".equalsIgnoreCase(verb)) {
                urlConnection.setDoOutput(true);
                // A POST with null or empty data sends no body.
                if (data != null && !data.isEmpty()) {
                    // the parameters
                    if (!TextUtils.isEmpty(contenttype)) {
                        urlConnection.setRequestProperty(
                                "Content-Type", contenttype);
                    }

                    byte[] content = null;
                    urlConnection.setUseCaches(false);
                    content = data.getBytes("UTF-8");
                    // Content-Length is the UTF-8 byte count, not the character count. For
                    // example, "a=é&b" is 5 characters but 6 bytes.
                    urlConnection.setFixedLengthStreamingMode(content.length);
                    BufferedOutputStream out =
                            new BufferedOutputStream(
                                    urlConnection.getOutputStream());
                    out.write(content);
                    out.flush();
                    out.close();
                }
            }

            // getResponseCode sends the request if it has not been sent yet and blocks until the
            // status line arrives.
            int responseCode = urlConnection.getResponseCode();
            Log.d(TAG, "response code: " + responseCode);

            // Only 200 reads the body. Any other status, including other 2xx codes, leaves result
            // null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // read data
                reader = new BufferedReader(new InputStreamReader(
                        new EndOfStreamInputStream(urlConnection.getInputStream())));
                String inputLine = reader.readLine();
                StringBuffer buffer = new StringBuffer();

                // Each line gets the platform separator appended, so a body "a\r\nb" becomes
                // "a\nb\n" on Android.
                String newLine = System.getProperty("line.separator");
                while (null != inputLine) {
                    buffer.append(inputLine).append(newLine);
                    inputLine = reader.readLine();
                }

                result = buffer.toString();
                Log.d(TAG, "result: " + result);
            }

            if (responseCode == HttpURLConnection.HTTP_OK)
                resp.setResultCode(NetResponse.ResultCode.OK);
            // When result is null, JSONObject.put removes the key, so non-200 responses carry an
            // empty object.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", result);
            resp.setJson(jsonObject);
        } catch (MalformedURLException e) {
            // A malformed URL resets the response to URL_ERROR, undoing the earlier SERVER_ERROR.
            resp = new NetResponse(NetResponse.ResultCode.URL_ERROR);
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (urlConnection != null) {
                // Disconnecting after the reader is closed releases the connection in every path,
                // including failures.
                urlConnection.disconnect();
            }
        }
        return resp;
    }


    /**
     * Http 请求.
     *
     * @param url     请求的URL路径.
     * @param data    请求提交到服务器的数据.
     * @param verb    请求的HTTP方法(GET/POST).
     *
     * @return 服务器的响应信息.
     */
    public static NetResponse request(String url, String data, String cookie, String verb) {
        // A null content type means a POST body is sent without a Content-Type header from this
        // code.
        return request(url, data, cookie, verb, null);
    }

    /**
     * 返回当前网络是否有效
     */
    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return ((info != null) && info.isConnectedOrConnecting());
    }

    /**
     *  将参数名-值对转换为请求字符串.
     *
     * @param list 请求参数list.
     **/
    public static String buildQueryString(List<NameValuePair> list) {
        StringBuffer buf = new StringBuffer();

        for (NameValuePair p : list) {
            try {
                // Pairs whose value is null are skipped. For example, [("q","a
                // b"),("x",null),("n","1")] gives "q=a+b&n=1".
                if (p.getValue() != null) {
                    buf.append(URLEncoder.encode(p.getName(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(p.getValue(), "UTF-8")).append("&");
                }
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "Failed to convert from param list to string: " + e.toString());
                Log.d(TAG, "pair: " + p.toString());
                // Any encoding failure discards the whole result and returns null instead of a
                // partial string.
                return null;
            }
        }

        // This removes the trailing '&'. An empty list, or one where every value is null, gives
        // "".
        if (buf.length() > 0) {
            buf.deleteCharAt(buf.length() - 1);
        }

        return buf.toString();
    }

    /**
     * Input stream wrapper that, once the end of the stream has been reached,
     * keeps returning -1 without reading from the wrapped stream again.
     */
    public static final class EndOfStreamInputStream extends FilterInputStream {

        /**
         * Set once the wrapped stream reports end; never reset.
         */
        private boolean mEof;

        /**
         * Creates a new filter input stream by assigning the argument {@code in} to the field.
         *
         * @param in the input stream from which to filter data.
         */
        public EndOfStreamInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // After end is seen, the wrapped stream is not read again.
            // FilterInputStream.read(byte[]) routes here, but the single-byte read() goes straight
            // to the wrapped stream.
            if (!mEof) {
                int bytesRead = super.read(buffer, offset, length);
                if (bytesRead != -1) {
                    return bytesRead;
                }
            }

            // The first -1 from the wrapped stream, and every call after it, lands here.
            mEof = true;

            return -1;
        }
    }
}
