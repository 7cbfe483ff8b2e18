/*
 * Describes an HTTP request whose method, scheme, host, port, path and query are fixed through
 * Builder. A list of name/value parameters can still be changed after the request is built. equals
 * and hashCode look at method, scheme, host, port, path and the parameters in order, so the query,
 * keys and body parameters play no part. toString gives a readable URL-like form for logging.
 */
package com.xiaomi.mitv.phone.tvassistant.net;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class HttpRequest {

    /**
     * Defaults give a GET over http to port 80 with an empty query. Host and path are required and
     * fixed when the builder is created.
     */
    public static class Builder {
        private String method = "GET";
        private String scheme = "http";
        private final String host;
        private int port = 80;
        private final String path;
        private String query = "";

        public Builder(String host, String path) {
            this.host = host;
            this.path = path;
        }

        /**
         * Use this when switching to https, because setScheme alone keeps port 80.
         */
        public Builder setSchemeAndPort(String scheme, int port) {
            this.scheme = scheme;
            this.port = port;
            return this;
        }

        public Builder setScheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setQuery(String query) {
            this.query = query;
            return this;
        }

        /**
         * Copies the builder's current values, so later builder changes do not affect a request
         * already built.
         */
        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }

    private final String method;
    private final String scheme;
    private final String host;
    private final int port;
    private final String path;
    private final String query;
    /**
     * getParams returns this list itself, so changes a caller makes through it affect equals,
     * hashCode and toString.
     */
    private List<NameValuePair> params = new ArrayList<NameValuePair>();
    private List<String> keys;
    /**
     * Stays null until setBodyParams is called, and the list is stored as given.
     */
    private List<NameValuePair> bodyParams;

    private HttpRequest(Builder builder) {
        this.method = builder.method;
        this.scheme = builder.scheme;
        this.host = builder.host;
        this.port = builder.port;
        this.path = builder.path;
        this.query = builder.query;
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

    public String getQuery() {
        return query;
    }

    public List<String> getKeys() {
        return keys;
    }

    public List<NameValuePair> getBodyParams() {
        return bodyParams;
    }

    public void setBodyParams(List<NameValuePair> bodyParams) {
        this.bodyParams = bodyParams;
    }

    /**
     * A pair with a null or empty key or value is silently dropped, so addParam("q", "") adds
     * nothing.
     */
    public void addParam(String key, String value) {
        if (key == null || key.length() <= 0
                || value == null || value.length() <= 0) {
            return;
        }
        BasicNameValuePair param = new BasicNameValuePair(key, value);
        params.add(param);
    }

    /**
     * For example, addParam("page", 2) stores "page"="2". A value of 0 is kept because "0" is not
     * empty.
     */
    public void addParam(String key, int value) {
        addParam(key, String.valueOf(value));
    }

    /**
     * Replaces the contents but keeps the same list instance. A null list makes addAll throw
     * NullPointerException.
     */
    public void setParams(List<NameValuePair> list) {
        params.clear();
        params.addAll(list);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof HttpRequest)) {
            return false;
        }

        HttpRequest other = (HttpRequest) object;
        if (this.port != other.port) {
            return false;
        }
        // The string fields are compared null-safely, so two nulls count as equal.
        if (this.method == null ? other.method != null : !this.method.equals(other.method)) {
            return false;
        }
        if (this.scheme == null ? other.scheme != null : !this.scheme.equals(other.scheme)) {
            return false;
        }
        if (this.host == null ? other.host != null : !this.host.equals(other.host)) {
            return false;
        }
        if (this.path == null ? other.path != null : !this.path.equals(other.path)) {
            return false;
        }

        // Order matters: [a=1, b=2] and [b=2, a=1] are not equal.
        if(this.params.size() == other.params.size()) {
            for(int i = 0, size = this.params.size(); i < size; i++) {
                if(!this.params.get(i).equals(other.params.get(i))) {
                    return false;
                }
            }
        } else {
            return false;
        }

        return true;
    }

    private int hashOf(Object object) {
        return object == null? 0 : object.hashCode();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal requests get equal hashes. Folding the
        // params in sequence keeps their order significant.
        int result = 17;
        result = 31 * result + hashOf(method);
        result = 31 * result + hashOf(scheme);
        result = 31 * result + hashOf(host);
        result = 31 * result + port;
        result = 31 * result + hashOf(path);

        for(NameValuePair param : params) {
            result = result * 31 + hashOf(param);
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(method).append(" - ");
        sb.append(scheme).append("://");
        sb.append(host).append(":").append(port);
        sb.append(path).append("?");

        for(NameValuePair param : params) {
            sb.append(param.getName()).append("=").append(param.getValue()).append("&");
        }
        if(sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
}
