package com.fenrerex.assistant.network;

/**
 * A request that could not be sent (bad URL, no connection).
 */
public class RequestException extends Exception {
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
