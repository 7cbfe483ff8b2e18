package com.xiaomi.mitv.phone.remotecontroller;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.xiaomi.mitv.assistantcommon.R;

/**
 * Root activity of the app's screens: starts other screens, with or without the
 * zoom transition.
 */
public abstract class AbstractAnimatorActivity extends FragmentActivity {

    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    public void launchIntentWithAnimation(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.activity_zoom_enter, R.anim.activity_zoom_exit);
    }

    /** Name of the screen for the statistics. */
    protected String getPageName() {
        return getClass().getSimpleName();
    }
}
