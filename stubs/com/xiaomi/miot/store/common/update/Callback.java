/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
package com.xiaomi.miot.store.common.update;

import java.util.Map;

public interface Callback {
    void onResult(Map<String, String> result);
}
