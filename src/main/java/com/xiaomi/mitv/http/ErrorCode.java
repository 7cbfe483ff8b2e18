package com.xiaomi.mitv.http;

/**
 * Status of an {@link HttpResponse2}: OK, or where the request failed.
 */
public enum ErrorCode {
    OK, INNER_ERROR, URL_ERROR, CONN_ERROR, NETWORK_ERROR, SERVER_ERROR, DATA_ERROR
}
