/* Stand-in for the MIOT store SDK (shop and payment; not served): only what the app calls. */
package com.xiaomi.miot.store.api;

import android.app.Activity;
import android.os.Bundle;

public interface IActivityLifeCycle {
    void onCreate(Activity activity, Bundle bundle);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);
}
