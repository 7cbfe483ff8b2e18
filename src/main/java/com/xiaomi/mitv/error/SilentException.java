/*
 * Exception carrying only a message and an optional cause; fillInStackTrace returns itself, so no
 * stack trace is recorded.
 */
package com.xiaomi.mitv.error;

public class SilentException extends Exception {

    public SilentException(String msg) {
        super(msg);
    }

    public SilentException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /*
    * Skips capturing the stack trace.
    */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }

}
