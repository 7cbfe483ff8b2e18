package com.xiaomi.mitv.rpc;

/**
 * Produce a proxy for method range service.
 * <br/>
 * support life cycle management
 *
 */
public interface ManagedProxy<T> {

    /**
     * Release resources and drop pending requests.
     */
    void stop();

    /**
     * Prepare resources for initiating requests.
     */
    void start();

    /**
     * Get a proxy that stub for calling remote method.
     */
    T getProxy();

}
