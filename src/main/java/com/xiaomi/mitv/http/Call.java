/*
 * Contract for a request that runs blocking or reports to a callback.
 */
package com.xiaomi.mitv.http;

public interface Call<T> {
	HttpResponse2<T> execute();

	void executeAsync(Callback2<HttpResponse2<T>> callback);
}
