/*
 * Accessors shared by every payload: a type string and a code.
 */
package com.xiaomi.mitv.protocol.payload;

public interface PayloadBase {

	public abstract String getType();

	public abstract int getCode();
}
