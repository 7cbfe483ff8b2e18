package com.fenrerex.assistant.network;

/**
 * A server that answered with an error status.
 */
public class ResponseException extends Exception {
    public ResponseException(String message) {
        super(message);
    }
}
