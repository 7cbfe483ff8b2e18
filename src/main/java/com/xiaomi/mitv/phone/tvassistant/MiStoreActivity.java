/*
 * Shows a store page inside a script-driven root view made by MiotStoreRootViewManager and added
 * so it fills the frame layout. onCreate passes the root view its start parameters. The lifecycle
 * callbacks forward resume, pause and destroy to the manager, and back presses go to the root view
 * first.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.xiaomi.miot.store.api.AppStoreApiManager;
import com.xiaomi.miot.store.ui.MiotStoreRootView;
import com.xiaomi.miot.store.ui.MiotStoreRootViewManager;
import com.xiaomi.mitv.phone.remotecontroller.AbstractAnimatorActivity;

public class MiStoreActivity extends AbstractAnimatorActivity implements DefaultHardwareBackBtnHandler {
    MiotStoreRootViewManager rootViewManager = new MiotStoreRootViewManager();
    protected MiotStoreRootView rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unRetainReact call at the end of onDestroy.
        AppStoreApiManager.getInstance().retainRect();
        setContentView(R.layout.activity_mistore);
        Bundle bundle = new Bundle();

        bundle.putString("uri", "http://store.example/shop/main");
        bundle.putBoolean("useFragment", false);
        bundle.putString("name", "Home");

        // The bundle carries the page address, a flag that turns off fragment mode, and the page
        // name.
        rootView = rootViewManager.createRootView(this,"MiotStore",bundle);

        ViewGroup frame = (ViewGroup) findViewById(R.id.frame);
        frame.addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (rootViewManager != null) {
            rootViewManager.resume(this, this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rootViewManager != null) {
            rootViewManager.pause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rootViewManager != null) {
            rootViewManager.onDestroy(this);
        }
        AppStoreApiManager.getInstance().unRetainReact();
    }

    @Override
    public void onBackPressed() {
        // The activity's default back handling runs only when the root view is absent or does not
        // consume the press.
        if (rootView == null || !rootView.onBackPress()) {
            super.onBackPressed();
        }

    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Reached when the embedded page leaves a back press unhandled; it finishes directly, so
        // the root view is not asked a second time.
        finish();
    }
}
