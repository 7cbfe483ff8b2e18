/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
package com.xiaomi.miot.store.ui;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.xiaomi.miot.store.api.AppStoreApiManager;

public class MiotStoreRootViewManager {
    public MiotStoreRootView createRootView(Activity activity, String module, Bundle props) {
        AppStoreApiManager manager = AppStoreApiManager.getInstance();
        if (manager != null) {
            manager.setActivity(activity);
        }
        return new MiotStoreRootView(activity, module, props);
    }

    public void resume(Activity activity, DefaultHardwareBackBtnHandler backHandler) {
    }

    public void pause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        AppStoreApiManager manager = AppStoreApiManager.getInstance();
        if (manager != null && manager.getActivity() == activity) {
            manager.setActivity(null);
        }
    }
}
