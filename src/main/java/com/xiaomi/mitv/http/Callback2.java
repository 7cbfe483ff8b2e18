/*
 * Single-method callback receiving one result, as used by Call.executeAsync.
 */
package com.xiaomi.mitv.http;

public interface Callback2<T> {
	void onResult(T res);
}
