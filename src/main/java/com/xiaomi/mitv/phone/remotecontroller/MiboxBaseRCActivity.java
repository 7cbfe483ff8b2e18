/*
 * Abstract base for a remote-control screen whose key views and title come from a KeyActionHandler
 * that each subclass builds in createController. The bottom-bar views send home, back, menu and
 * power key codes, either through RemoteAccessProvider when MilinkActivity.sRemoteSelected is set
 * or through the controller. Connection changes arrive in onMessage, which collapses bursts into
 * one delayed message on uiHandler; handleAirkanChange then retitles the screen and requests or
 * cancels posters from PosterManager. UDT status changes run the onRemoteReady and onRemoteLost
 * hooks. Hardware volume keys are consumed when enabled: the ringer is silenced on key down and
 * restored on key up, where the key is forwarded to the TV instead.
 */
package com.xiaomi.mitv.phone.remotecontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.fenrerex.assistant.tools.R;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.input.KeyActionHandler;
import com.xiaomi.mitv.phone.remotecontroller.input.PosterManager;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.remotecontroller.ui.remoteinput.RemoteInputPopup;
import com.xiaomi.mitv.phone.tvassistant.KeyGuardRCActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import java.util.List;

import org.json.JSONObject;

public abstract class MiboxBaseRCActivity extends MilinkActivity implements
        MilinkActivity.MessageCallback, UDTClientManagerImpl.UdtConnectListener {

    /**
     * Ringer mode captured on the first down event of a volume key press and written back on key
     * up; it is a single slot, so it holds only one press at a time.
     */
    private int savedRingerMode;
    /**
     * Once posted, this re-posts itself on uiHandler every 50 ms and holds the power key each
     * time, so it repeats until removed; onDestroy's removeCallbacksAndMessages also stops it.
     */
    private Runnable powerRepeater = new Runnable() {

        @Override
        public void run() {
            Log.i("MiboxBaseRCActivity", "mPoweRunnable");
            controller.holdKey(KeyEvent.KEYCODE_POWER);
            uiHandler.postDelayed(powerRepeater, 50L);
        }
    };
    private PosterManager posterLoader;
    private KeyActionHandler controller;
    private RemoteInputPopup overlayView;
    /**
     * Both callbacks re-post onto uiHandler, which was created with the activity and so runs on
     * the main thread, before touching the keyboard layout; the layout is optional, so a null
     * layout silently drops the update.
     */
    private PosterManager.PosterCallback posterCallback = new PosterManager.PosterCallback() {

        @Override
        public void onPosterReady(final Bitmap[] bitmapResult, final MediaDetailInfo mediainfo,
                final boolean completed) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i("MiboxBaseRCActivity", "onBitmapResult :" + "(bitmaps == null)"
                            + (bitmapResult == null) + "(mediainfo == null):" + (mediainfo == null));
                    if (controller.getKeyboardLayout() != null) {
                        controller.getKeyboardLayout().onPosterReady(bitmapResult, mediainfo,
                                completed);
                    }
                }
            });
        }

        @Override
        public void onTvStatusChanged(final JSONObject result) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (controller.getKeyboardLayout() != null) {
                        controller.getKeyboardLayout().onTvStatusChanged(result);
                    }
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("MiboxBaseRCActivity", "onCreate");
        super.onCreate(savedInstanceState);
        // posterLoader and controller must exist before the content view and button wiring below,
        // because both read from the controller, and the title and poster paths use both later.
        posterLoader = new PosterManager(this);
        controller = createController();
        setContentView(controller.getBottomBar());
        bindControlButtons();
        setMessageCallback((MilinkActivity.MessageCallback) this);
        setUdtConnectListener((UDTClientManagerImpl.UdtConnectListener) this);
        // Subclass hook run last, after the controller, its buttons and both listeners are in
        // place.
        onActivityReady();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("MiboxBaseRCActivity", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The link helper is stopped whenever the screen is no longer visible; nothing here
        // restarts it on resume.
        if (getLinkHelper() != null) {
            getLinkHelper().stop();
        }
    }

    @Override
    protected void onDestroy() {
        Log.i("MiboxBaseRCActivity", "onDestroy");
        if (overlayView != null) {
            overlayView.dismiss();
            overlayView = null;
        }
        if (posterLoader != null) {
            posterLoader.unregisterListeners();
            posterLoader = null;
        }
        // Drops any pending connection-change message, poster post or power repeat, so none of
        // them run against the nulled posterLoader or a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public KeyActionHandler getController() {
        return controller;
    }

    /**
     * Passed to RemoteInputPopup when it is created; subclasses override to enable the overlay.
     */
    public boolean isOverlayEnabled() {
        return false;
    }

    public PosterManager getPosterLoader() {
        return posterLoader;
    }

    @Override
    protected void connectByIntent() {
        // The device is chosen from the intent's "mac" extra. If nothing is connected, that mac is
        // selected. If something is connected and the extra names a different mac, that mac is
        // selected instead. If the extra is null or matches the connected mac, the current
        // connection is kept and only the title is set from the alias or the name.
        boolean needConnect = true;
        targetMac = getConnectedMac();
        if (!isConnected()) {
            targetMac = getIntent().getStringExtra("mac");
            setDeviceSelected(targetMac, true);
        } else {
            targetMac = getIntent().getStringExtra("mac");
            if (targetMac != null && !targetMac.equals(getConnectedMac())) {
                Log.d("MiboxBaseRCActivity", "current connect invalid ,connect mac:" + targetMac);
                setDeviceSelected(targetMac, true);
            } else {
                needConnect = false;
            }
            if (!needConnect) {
                if (isAliasEnabled() && getSelectedDevice() != null
                        && !TextUtils.isEmpty(getSelectedDevice().alias)) {
                    setTitleText(getSelectedDevice().alias);
                } else {
                    setTitleText(getSelectedDevice().name);
                }
            }
        }

        // The input popup is built only when a connection object exists; its visibility changes
        // are passed on to the controller's control panel, if it has one.
        if (getConnection() != null) {
            overlayView = new RemoteInputPopup(this, isOverlayEnabled());
            overlayView.registerListener();
            overlayView.setVisibilityListener(new RemoteInputPopup.VisibilityListener() {

                @Override
                public void onVisibilityChanged(boolean visible) {
                    if (controller.getControlPanel() != null) {
                        controller.getControlPanel().onVisibilityChanged(visible);
                    }
                }
            });
        }
        if (posterLoader != null) {
            posterLoader.registerListeners();
        }
        // Only retitles when the notified device has the same mac as the selected one and a
        // non-empty alias; list updates are ignored.
        setDeviceSelectionListener(new AirkanClient.DeviceSelectionListener() {

            @Override
            public void onDeviceSelected(ParcelDeviceData device) {
                Log.d("MiboxBaseRCActivity", "binder alias changed");
                ParcelDeviceData cur_data = getSelectedDevice();
                if (cur_data != null && cur_data.mac != null && device != null
                        && cur_data.mac.equals(device.mac)
                        && !TextUtils.isEmpty(device.alias)) {
                    setTitleText(device.alias);
                }
            }

            @Override
            public void onDeviceListUpdated(List<ParcelDeviceData> devices) {
            }
        });
    }

    @Override
    public void onStatusChanged(boolean isController, boolean enumStatus,
            int targetIp) {
        Log.i("MiboxBaseRCActivity", "onStatusChanged,"
                + "is ctrl :" + isController + " ,connect status :" + enumStatus
                + ",ip :" + targetIp);
        ParcelDeviceData data = getSelectedDevice();

        if (data == null) {
            Log.i("MiboxBaseRCActivity", " airkan is not connect in udt status change");
            onRemoteLost();
        } else if (isController && enumStatus
                && TypeConverter.ipToInt(data.address) == targetIp) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    onRemoteReady();
                    Log.i("MiboxBaseRCActivity", "requestBitmap in onStatusChanged");
                    if (posterLoader != null) {
                        posterLoader.requestPoster(posterCallback);
                    }
                }
            });

        } else {
            onRemoteLost();
            Log.i("MiboxBaseRCActivity", "current udt connect ip is " + data.address);
        }
    }

    /**
     * Empty hook; called from uiHandler after a matching UDT connection.
     */
    protected void onRemoteReady() {
    }

    /**
     * Empty hook; unlike onRemoteReady it is called on whatever thread delivers onStatusChanged.
     */
    protected void onRemoteLost() {
    }

    @Override
    public void onMessage(String name) {
        Log.i("MiboxBaseRCActivity", "onAirkanConnectedDeviceChanged name: " + name);
        int action = 0;
        Pair<String, String> info = null;
        if (isConnected()) {
            action = 1;
            info = new Pair<String, String>(getConnectedMac(), getSelectedDevice().name);
        }
        uiHandler.removeMessages(0);
        Message msg = Message.obtain();
        msg.obj = info;
        msg.what = 0;
        msg.arg1 = action;
        uiHandler.sendMessageDelayed(msg, 100);
    }

    @Override
    protected String getActivityName() {
        return "MiboxBaseRCActivity";
    }

    /**
     * Called once in onCreate before anything else uses the controller; its bottom bar becomes the
     * content view, so it must not be null.
     */
    public abstract KeyActionHandler createController();

    // 监听到的返回消息
    private Handler uiHandler = new Handler() {
        // Only what=0 is handled; a null pair means the device was disconnected, so both mac and
        // name are passed as null.
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Log.i("MiboxBaseRCActivity", "handle message,what :" + what);
            switch (what) {
                case 0:
                    Pair<String, String> info = (Pair<String, String>) msg.obj;
                    if (info != null) {
                        handleAirkanChange(info.first, info.second, msg.arg1 == 1);
                    } else {
                        handleAirkanChange(null, null, msg.arg1 == 1);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("MiboxBaseRCActivity", "onKeyDown:" + keyCode);
        boolean result = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN && RcSettings.isVolumeEnabled(this)) {
            Log.i("MiboxBaseRCActivity", "VOLUME DOWN!!!!");
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (event.getRepeatCount() == 0) {
                savedRingerMode = am.getRingerMode();
                Log.i("MiboxBaseRCActivity", "vdown before mode:" + savedRingerMode);
            }
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                && RcSettings.isVolumeEnabled(this)) {
            Log.i("MiboxBaseRCActivity", "VOLUME UP");
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (event.getRepeatCount() == 0) {
                savedRingerMode = am.getRingerMode();
                Log.i("MiboxBaseRCActivity", "vup before mode:" + savedRingerMode);
            }
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN && RcSettings.isVolumeEnabled(this)) {
            Log.i("MiboxBaseRCActivity", "VOLUME DOWN!!!!");
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Log.i("MiboxBaseRCActivity", "vdown after mode:" + am.getRingerMode());
            if (MilinkActivity.sRemoteSelected) {
                RemoteAccessProvider.getInstance().sendKeyEvent(this,
                        RcSettings.deviceKey(MilinkActivity.sRemoteDevice), KeyEvent.KEYCODE_VOLUME_DOWN);
                controller.vibrateForKey();
            } else {
                controller.pressKey(KeyEvent.KEYCODE_VOLUME_DOWN);
            }
            am.setRingerMode(savedRingerMode);
            Log.i("MiboxBaseRCActivity", "vdown after reset :" + am.getRingerMode());
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                && RcSettings.isVolumeEnabled(this)) {
            Log.i("MiboxBaseRCActivity", "VOLUME UP");
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Log.i("MiboxBaseRCActivity", "vup after mode:" + am.getRingerMode());
            if (MilinkActivity.sRemoteSelected) {
                RemoteAccessProvider.getInstance().sendKeyEvent(this,
                        RcSettings.deviceKey(MilinkActivity.sRemoteDevice), KeyEvent.KEYCODE_VOLUME_UP);
                controller.vibrateForKey();
            } else {
                controller.pressKey(KeyEvent.KEYCODE_VOLUME_UP);
            }
            am.setRingerMode(savedRingerMode);
            Log.i("MiboxBaseRCActivity", "vup after reset :" + am.getRingerMode());
        } else {
            super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * When connected and the reported mac matches targetMac, the title uses the selected device's
     * alias if aliases are enabled and it is non-empty, else the passed name, and a poster is
     * requested. Any other case, including a null targetMac, shows the disconnect text, cancels
     * pending posters and posts a reset that feeds a null poster to the layout.
     */
    private void handleAirkanChange(String mac, String alias, boolean connected) {
        Log.d("MiboxBaseRCActivity", "handleAirkanChange:( " + mac + "," + alias + "," + connected + ")");
        if (connected && isSameMac(targetMac, mac)) {
            if (isAliasEnabled() && getSelectedDevice() != null
                    && !TextUtils.isEmpty(getSelectedDevice().alias)) {
                setTitleText(getSelectedDevice().alias);
            } else {
                setTitleText(alias);
            }
            if (posterLoader != null) {
                posterLoader.requestPoster(posterCallback);
            }
        } else {
            setTitleText(getResources().getString(R.string.airkan_disconnect));
            if (posterLoader != null) {
                posterLoader.cancelPending();
            }
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i("MiboxBaseRCActivity", "airkan is disconnected,set default poster");
                    posterCallback.onPosterReady(null, null, false);
                    posterLoader.resetBulletStatus();
                }
            });
        }
    }

    private boolean isSameMac(String mac1, String mac2) {
        // A null first mac never matches, even when both are null.
        return mac1 != null && mac1.equals(mac2);
    }

    /**
     * Each view is optional. Menu sends POWER, direction sends HOME (long press sends a long
     * home), number pad sends BACK, and volume sends MENU; the mouse view's click does nothing.
     */
    private void bindControlButtons() {
        if (controller.getMouseView() != null) {
            controller.getMouseView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }
        if (controller.getDirectionView() != null) {
            controller.getDirectionView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click statistic is only reported when the running activity is the
                    // KeyGuardRCActivity subclass.
                    if (MiboxBaseRCActivity.this instanceof KeyGuardRCActivity) {
                        AssistantStatistics.getInstance(MiboxBaseRCActivity.this).reportClickExtra("KeyGuardRCActivity",
                                "HomeKeyPressed");
                    }
                    if (MilinkActivity.sRemoteSelected) {
                        RemoteAccessProvider.getInstance().sendKeyEvent(MiboxBaseRCActivity.this,
                                RcSettings.deviceKey(MilinkActivity.sRemoteDevice), KeyEvent.KEYCODE_HOME);
                        controller.vibrateForKey();
                    } else {
                        controller.pressKey(KeyEvent.KEYCODE_HOME);
                    }
                }
            });
            controller.getDirectionView().setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    sendLongPressHome();
                    return true;
                }
            });
        }
        if (controller.getMenuView() != null) {
            controller.getMenuView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the other buttons, this always goes through the controller and
                    // ignores sRemoteSelected.
                    controller.pressKey(KeyEvent.KEYCODE_POWER);
                }
            });
        }
        if (controller.getNumberPadView() != null) {
            controller.getNumberPadView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MiboxBaseRCActivity.this instanceof KeyGuardRCActivity) {
                        AssistantStatistics.getInstance(MiboxBaseRCActivity.this).reportClickExtra("KeyGuardRCActivity",
                                "BackKeyPressed");
                    }
                    if (MilinkActivity.sRemoteSelected) {
                        RemoteAccessProvider.getInstance().sendKeyEvent(MiboxBaseRCActivity.this,
                                RcSettings.deviceKey(MilinkActivity.sRemoteDevice), KeyEvent.KEYCODE_BACK);
                        controller.vibrateForKey();
                    } else {
                        controller.pressKey(KeyEvent.KEYCODE_BACK);
                    }
                }
            });
        }
        if (controller.getVolumeView() != null) {
            controller.getVolumeView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MilinkActivity.sRemoteSelected) {
                        RemoteAccessProvider.getInstance().sendKeyEvent(MiboxBaseRCActivity.this,
                                RcSettings.deviceKey(MilinkActivity.sRemoteDevice), KeyEvent.KEYCODE_MENU);
                        controller.vibrateForKey();
                    } else {
                        controller.pressKey(KeyEvent.KEYCODE_MENU);
                    }
                }
            });
        }
    }

    /**
     * Empty hook for subclasses, run at the end of onCreate.
     */
    public void onActivityReady() {
    }

    /**
     * The long press is sent only when a UDT manager exists and a device is connected; otherwise
     * the two conditions are logged and nothing is sent.
     */
    private void sendLongPressHome() {
        UDTClientManager clientManager = getUdtManager();
        if (clientManager != null && isConnected()) {
            clientManager.getMethodInvoker().longPressHome(null);
        } else {
            Log.i("MiboxBaseRCActivity", "manager == null:" + (null == clientManager)
                    + ",isAirkanConnecting :" + isConnected());
        }
    }

    public void onDeviceSelected(String mac) {
    }

    /**
     * The title is shown through the controller, not the activity's own title bar.
     */
    private void setTitleText(String text) {
        controller.showText(text);
    }

    /**
     * Default false, so titles fall back to device names unless a subclass enables aliases.
     */
    public boolean isAliasEnabled() {
        return false;
    }
}
