/*
 * Callback interface that hands one result of type T to onData.
 */
package com.fenrerex.assistant.tools.xunlei.account;

public interface DataCallback<T> {
    public void onData(T data);
}
