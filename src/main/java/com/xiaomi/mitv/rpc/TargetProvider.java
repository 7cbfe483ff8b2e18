package com.xiaomi.mitv.rpc;

/**
 * used to get request's target if not specify when call the method.
 *
 * @see ManagedProxy
 */
public interface TargetProvider {

    /**
     * Get request's target for all request if the target is not specify for calling the async method.
     */
    Object get();
}
