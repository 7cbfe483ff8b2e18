package com.fenrerex.assistant.network;

import java.io.InputStream;

/**
 * The answer of {@link HttpTransport}: the body's stream (the reader closes it).
 */
public class HttpResult {
    private final InputStream inputStream;

    public HttpResult(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
