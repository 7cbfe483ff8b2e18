package com.fenrerex.assistant.network;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends an {@link HttpRequest} by GET, or by POST with its body, and returns the answer's stream.
 */
public class HttpTransport {
    private static final int TIMEOUT = 15000;

    public HttpResult execute(HttpRequest request, boolean usePost)
            throws RequestException, ResponseException, IOException {
        HttpURLConnection conn;
        try {
            conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (usePost) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                byte[] body = request.getBody() != null ? request.getBody() : new byte[0];
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            conn.connect();
        } catch (IOException e) {
            throw new RequestException("request " + request.getUrl() + ": " + e, e);
        }
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new ResponseException("response " + code + " from " + request.getUrl());
        }
        return new HttpResult(conn.getInputStream());
    }
}
