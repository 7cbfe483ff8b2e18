/*
 * Name and value pair; HttpClient2 skips it if either is null.
 */
package com.xiaomi.mitv.http;

public interface Param {
	public String getName();

	public String getValue();
}
