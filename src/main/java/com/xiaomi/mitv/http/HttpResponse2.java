package com.xiaomi.mitv.http;

/**
 * Result of an HTTP call: a decoded body, or a status and message saying why there is none.
 * A failure with a numeric code (a status the server put in its JSON, a decode failure) has
 * status DATA_ERROR and that code.
 */
public class HttpResponse2<T> {

    private final ErrorCode status;
    private final int code;
    private final T body;
    private final String message;

    public HttpResponse2(T body) {
        this.status = ErrorCode.OK;
        this.code = 0;
        this.body = body;
        this.message = null;
    }

    public HttpResponse2(ErrorCode status, String message) {
        this.status = status;
        this.code = -1;
        this.body = null;
        this.message = message;
    }

    public HttpResponse2(int code, String message) {
        this.status = ErrorCode.DATA_ERROR;
        this.code = code;
        this.body = null;
        this.message = message;
    }

    public ErrorCode getStatus() {
        return status;
    }

    public boolean isSuccess() {
        return status == ErrorCode.OK;
    }

    public int getCode() {
        return code;
    }

    public T getBody() {
        return body;
    }

    public T getData() {
        return body;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "HttpResponse2{" + status + "," + code + "," + message + "," + body + "}";
    }
}
