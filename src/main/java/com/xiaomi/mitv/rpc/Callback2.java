package com.xiaomi.mitv.rpc;

/**
 * Callback for async remote call.
 *
 */
public interface Callback2 {

    /**
     * May run several times for one request, once per reply part.
     */
    void onSuccess(String requestId, byte[] data);

    void onFailure(int errCode, String errMessage);
}
