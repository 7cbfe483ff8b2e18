package com.xiaomi.mitv.rpc;

/**
 * Returned by proxy methods; sends the call to the remote end.
 *
 */
public interface Responder {

    /**
     * Initiate a asynchronous request with the default timeout.
     *
     * @param target receiver
     * @param callback callback
     */
    void respond(Object target, Callback2 callback);

    /**
     * Initiate a asynchronous request.
     *
     * @param target receiver
     * @param callback callback
     * @param timeoutSeconds set timeout in seconds.
     */
    void respondDelayed(Object target, Callback2 callback, int timeoutSeconds);

    /** Same as {@link #respond}. */
    default void send(Object target, Callback2 callback) {
        // The default timeout comes from the implementation; ProxyHandler uses 60 seconds.
        respond(target, callback);
    }

    /** Same as {@link #respondDelayed}. */
    default void send(Object target, Callback2 callback, int timeoutSeconds) {
        // timeoutSeconds is in seconds; ProxyHandler turns 5 into 5000 ms.
        respondDelayed(target, callback, timeoutSeconds);
    }
}
