package com.xiaomi.mitv.rpc;

/**
 * Base class for objects that serve incoming requests.
 * <br/>
 * A request is served by the public method with the request's name whose parameters are
 * the request's arguments followed by a {@link ReplyHandle}.
 *
 * @see ReplyHandle
 */
public abstract class Config {
}
