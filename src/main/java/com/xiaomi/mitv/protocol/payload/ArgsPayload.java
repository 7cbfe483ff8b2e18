/*
 * Payload carrying a method name and its argument array.
 */
package com.xiaomi.mitv.protocol.payload;

public interface ArgsPayload extends PayloadBase {
	Object[] getArgs();

	String getMethodName();

}
