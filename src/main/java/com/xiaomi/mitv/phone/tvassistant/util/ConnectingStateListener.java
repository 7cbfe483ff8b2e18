/*
 * Listens for screen callbacks and shows the bottom floating bar of its activity when a stop is
 * reported. Size-change and start events are ignored.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import com.evlerio.phone.remotecontroller.callback.ScreenCallback;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;

public class ConnectingStateListener implements ScreenCallback {

    private CheckConnectingMilinkActivity activity;

    public ConnectingStateListener(CheckConnectingMilinkActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScreenSizeChanged(int width, int height) {

    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onStopped() {
        activity.showBottomFloatingBar();
    }
}
