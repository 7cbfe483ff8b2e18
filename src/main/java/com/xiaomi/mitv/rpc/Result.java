/*
 * Holds a status code with optional data and message, with no setters; code 0 marks success, which
 * ProxyHandler's dispatch checks.
 */
package com.xiaomi.mitv.rpc;

public class Result<T> {

    private int code;
    private T data;
    private String message;

    public Result(int code, T data, String message) {
        this.code = code;
        this.data = data;
        this.message = message;
    }

    /**
     * Leaves data null, so a reader sees a failure with no payload.
     */
    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public Result(T data) {
        this.code = 0;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
