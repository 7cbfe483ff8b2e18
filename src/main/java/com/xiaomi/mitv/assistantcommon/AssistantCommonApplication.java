/*
 * Creates one VideoPlayingInfoManager from the application context when the process starts, so
 * every activity reaches the same controller through getController.
 */
package com.xiaomi.mitv.assistantcommon;

import android.app.Application;

public class AssistantCommonApplication extends Application {

    private VideoPlayingInfoManager controller;

    @Override
    public void onCreate() {
        super.onCreate();

        controller = new VideoPlayingInfoManager(this.getApplicationContext());
    }

    public VideoPlayingInfoManager getController() {
        return controller;
    }
}
