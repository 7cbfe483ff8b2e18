/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
/* The JS bundle update: there is no bundle server here, so the result has no bundle path
 * (the store then reports that React did not start, as it does when the update fails). */
package com.xiaomi.miot.store.common;

import android.app.Application;

import com.xiaomi.miot.store.common.update.Callback;

import java.util.HashMap;
import java.util.Map;

public class MiotJSUpdateManager {
    public void updateJS(Application application, Callback callback) {
        callback.onResult(new HashMap<String, String>());
    }

    public void onUpdateFinish(Map<String, String> result) {
    }

    public void release() {
    }
}
