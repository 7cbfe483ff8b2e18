package com.fenrerex.assistant.network;

import java.util.Hashtable;

/**
 * A request for {@link HttpTransport}: the URL, its headers and an optional body.
 */
public class HttpRequest {
    private String url;
    private Hashtable<String, String> headers = new Hashtable<String, String>();
    private byte[] body;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setHeaders(Hashtable<String, String> headers) {
        this.headers = headers;
    }

    public Hashtable<String, String> getHeaders() {
        return headers;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
