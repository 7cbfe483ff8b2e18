/*
 * Payload carrying bytes, their content type and a finished flag.
 */
package com.xiaomi.mitv.protocol.payload;

public interface BinaryPayload extends PayloadBase {
	boolean isFinished();

	byte[] getData();

	String getContentType();
}
