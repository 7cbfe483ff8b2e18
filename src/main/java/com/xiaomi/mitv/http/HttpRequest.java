package com.xiaomi.mitv.http;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

/**
 * A GET request for {@link HttpClient2}: scheme, host, port, path and query parameters. Its text
 * form is the cache key.
 */
public class HttpRequest {

    public enum Protocol {
        HTTP("http"), HTTPS("https");

        private final String scheme;

        Protocol(String scheme) {
            this.scheme = scheme;
        }
    }

    public static class Builder {
        private final String host;
        private final String path;
        private Protocol protocol = Protocol.HTTP;
        private int port = 80;

        public Builder(String host, String path) {
            this.host = host;
            this.path = path;
        }

        public Builder setProtocol(Protocol protocol, int port) {
            this.protocol = protocol;
            this.port = port;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }

    private final Builder builder;
    private final List<Param> params = new ArrayList<Param>();
    private final List<Param> headers = new ArrayList<Param>();

    private HttpRequest(Builder builder) {
        this.builder = builder;
    }

    public void setParam(String name, String value) {
        params.add(new SimpleParam(name, value));
    }

    public boolean isHttp() {
        return builder.protocol == Protocol.HTTP;
    }

    /** No caller sets up TLS for this client: an HTTPS request fails with CONN_ERROR. */
    public SSLContext getSslContext() {
        return null;
    }

    public List<String> getHostnames() {
        return null;
    }

    public String getMethod() {
        return "GET";
    }

    public List<Param> getHeaders() {
        return headers;
    }

    public boolean hasBody() {
        return false;
    }

    public String getBody() {
        return null;
    }

    public String getScheme() {
        return builder.protocol.scheme;
    }

    public String getHost() {
        return builder.host;
    }

    public int getPort() {
        return builder.port;
    }

    public String getPath() {
        return builder.path;
    }

    public List<Param> getParams() {
        return params;
    }

    @Override
    public String toString() {
        return getMethod() + " " + getScheme() + "://" + getHost() + ":" + getPort() + getPath()
                + "?" + HttpClient2.buildQuery(params);
    }
}
