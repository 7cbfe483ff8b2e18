package com.xiaomi.mitv.phone.remotecontroller.keyevent;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;

import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;

/**
 * Sends keys of the phone (volume) to the TV over the RC link and gives the key vibration.
 */
public class RCKeyEventManager {
    private static final String TAG = "RCKeyEventManager";

    private final MilinkActivity activity;
    private final AirkanClient client;
    private boolean vibrateEnabled;

    public RCKeyEventManager(MilinkActivity activity, AirkanClient client) {
        this.activity = activity;
        this.client = client;
        this.vibrateEnabled = RcSettings.isVibratorEnabled(activity);
    }

    public void volumeUp() {
        sendKey(KeyEvent.KEYCODE_VOLUME_UP);
    }

    public void volumeDown() {
        sendKey(KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    /** Sends the down and up events of a key. */
    public void sendKey(int keyCode) {
        vibrate();
        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public void sendKeyEvent(KeyEvent event) {
        RemoteControlManager connection = client != null ? client.getConnection() : null;
        if (connection == null) {
            Log.w(TAG, "no rc connection for key " + event.getKeyCode());
            return;
        }
        try {
            connection.sendKey(event, "");
        } catch (Exception e) {
            Log.w(TAG, "sendKey failed: " + e);
        }
    }

    public void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }

    public void vibrate() {
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(20);
            }
        }
    }
}
