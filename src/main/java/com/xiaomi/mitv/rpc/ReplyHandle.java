package com.xiaomi.mitv.rpc;

/**
 * Handle passed to a served method to reply to the caller.
 * <br/>
 * A method served through {@link Config} takes it as its <b>last</b> formal parameter, and only one.
 *
 * @see Config
 */
public interface ReplyHandle {
}
