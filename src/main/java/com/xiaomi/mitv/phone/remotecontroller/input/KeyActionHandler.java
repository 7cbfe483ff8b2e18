package com.xiaomi.mitv.phone.remotecontroller.input;

import android.view.KeyEvent;
import android.view.View;

import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.keyevent.RCKeyEventManager;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.remotecontroller.ui.remoteinput.RemoteInputPopup;

/**
 * The key panel of a remote-control screen: its views, and the keys it sends to the
 * TV over the RC link of its activity.
 */
public abstract class KeyActionHandler {
    private final MilinkActivity activity;

    public KeyActionHandler(MilinkActivity activity) {
        this.activity = activity;
    }

    /** Sends the down and up of a key. */
    public void pressKey(int keyCode) {
        holdKey(keyCode);
        releaseKey(keyCode);
    }

    /** Sends the down of a key (repeated while it is held). */
    public void holdKey(int keyCode) {
        send(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    public void releaseKey(int keyCode) {
        send(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void send(KeyEvent event) {
        RCKeyEventManager manager = activity.getKeyEventManager();
        if (manager != null) {
            manager.sendKeyEvent(event);
        }
    }

    public void vibrateForKey() {
        RCKeyEventManager manager = activity.getKeyEventManager();
        if (manager != null) {
            manager.setVibrateEnabled(RcSettings.isVibratorEnabled(activity));
            manager.vibrate();
        }
    }

    public abstract RemoteInputPopup.VisibilityListener getControlPanel();

    public abstract PosterManager.PosterCallback getKeyboardLayout();

    public abstract void showText(String text);

    public abstract View getBottomBar();

    public abstract View getMouseView();

    public abstract View getInputView();

    public abstract View getNumberPadView();

    public abstract View getDirectionView();

    public abstract View getMenuView();

    public abstract View getVolumeView();

    public abstract View getPowerView();
}
