package com.xiaomi.mitv.error;

/**
 * Throw exception include error code.
 * <br/>
 * The code is -1 when none is given.
 *
 */
public class CodedException extends Exception {

    /**
     * Stays -1 unless the (int, String) constructor is used; the other two constructors never set
     * it.
     */
    private int code = -1;

    /**
     * create exception with error code and message.
     * @param code error code
     * @param msg message
     */
    public CodedException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    /**
     * create exception contain error  message.
     * @param msg message
     */
    public CodedException(String msg) {
        super(msg);
    }

    /**
     * create exception  with message and cause exception.
     * @param msg message
     * @param throwable cause exception
     */
    public CodedException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * Returns -1 for exceptions built without a code.
     */
    public int getCode() {
        return code;
    }

    /*
    * Skips capturing the stack trace.
    */
    @Override
    public Throwable fillInStackTrace() {
        return this;
    }
}
