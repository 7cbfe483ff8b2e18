package com.xiaomi.mitv.socialtv.common.net;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.xiaomi.mitv.socialtv.common.util.HttpUtil;

/**
 * A cloud request of the social TV clients: scheme, host, port, path and query parameters (a
 * parameter with a blank name or value is left out), plus form options and headers.
 * Twin of {@link com.xiaomi.mitv.phone.tvassistant.net.HttpRequest}.
 */
public final class NetRequest {

    public static class Builder {
        private String scheme = "http";
        private final String host;
        private int port = 80;
        private final String path;

        public Builder(String host, String path) {
            this.host = host;
            this.path = path;
        }

        public Builder setSchemeAndPort(String scheme, int port) {
            this.scheme = scheme;
            this.port = port;
            return this;
        }

        public NetRequest build() {
            return new NetRequest(this);
        }
    }

    private final String method;
    private final String scheme;
    private final String host;
    private final int port;
    private final String path;
    private final List<NameValuePair> params = new ArrayList<NameValuePair>();
    private final List<NameValuePair> options = new ArrayList<NameValuePair>();
    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();

    private NetRequest(Builder builder) {
        this.method = "GET";
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.port = builder.port;
        this.path = builder.path;
    }

    public String getMethod() {
        return method;
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getPath() {
        return path;
    }

    public List<NameValuePair> getParams() {
        return params;
    }

    /** Form fields sent as the body. */
    public List<NameValuePair> getOptions() {
        return options;
    }

    public List<NameValuePair> getHeaders() {
        return headers;
    }

    public String getBody() {
        return HttpUtil.buildQueryString(options);
    }

    public void addParam(String key, String value) {
        if (key == null || key.length() <= 0
                || value == null || value.length() <= 0) {
            return;
        }
        params.add(new BasicNameValuePair(key, value));
    }

    public void addParam(String key, int value) {
        addParam(key, String.valueOf(value));
    }

    public void addParams(List<NameValuePair> list) {
        for (NameValuePair pair : list) {
            addParam(pair.getName(), pair.getValue());
        }
    }

    @Override
    public String toString() {
        return method + " - " + scheme + "://" + host + ":" + port + path + "?"
                + HttpUtil.buildQueryString(params);
    }
}
