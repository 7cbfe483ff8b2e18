/*
 * Param whose name and value are fixed at construction; either may be null, and HttpClient2 then
 * skips it.
 */
package com.xiaomi.mitv.http;

public class SimpleParam implements Param {
	private String name;
	private String value;

	public SimpleParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
