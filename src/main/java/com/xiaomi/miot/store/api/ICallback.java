/*
 * Single-method result callback; share and pay pass null when the provider key is unknown.
 */
package com.xiaomi.miot.store.api;

import java.util.Map;

public interface ICallback {
    void callback(Map map);
}
