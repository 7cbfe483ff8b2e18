/*
 * Runs a remote-control screen for the selected TV device. createController builds the touchpad
 * page, and onCreate wires that page's screenshot and power buttons. Connection callbacks
 * (connectByIntent, onMessage, airkanListener and onRemoteReady) refresh deviceData, attach the
 * mousepad, and set up volume and voice input; connectByIntent also starts the MediaInfoTracker,
 * which keeps mediaId and mediaCi in step with replies from the TV. Hint text on the touchpad
 * follows a small state number set by updateState and animated through uiHandler3. Screenshots
 * pass a storage-permission check, go through ScreenshotHelper, then open either a result popup or
 * ScreenShotPictureActivity depending on a setting. With projection enabled, a landscape screen
 * hands control to RCProjectActivity.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.xiaomi.mitv.assistantcommon.WolManager;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientListener;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.input.KeyActionHandler;
import com.xiaomi.mitv.phone.remotecontroller.keyevent.RCKeyEventManager;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.remotecontroller.voice.VoiceManager;
import com.xiaomi.mitv.phone.tvassistant.device.VolumeController;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotPictureActivity;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.rc.TouchpadMiBoxPage;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.VoiceListenPopup;
import com.xiaomi.mitv.phone.tvassistant.util.ScreenshotHelper;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.OnlineMediaInfo;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on MiboxRCVideoControlActivity, which supplies getController, getSelectedDevice,
 * targetMac and the connection hooks overridden below. bindControlButtons dereferences rcView, so
 * it depends on createController having set rcView before onCreate reaches that call.
 */
public class MiboxRCActivity extends MiboxRCVideoControlActivity {
    /**
     * Request code passed to requestPermissions for storage access and matched again in
     * onRequestPermissionsResult; results with any other code are ignored there.
     */
    private static final int REQUEST_PERMISSION_CODE = 7;
    /**
     * Created in onCreate and used for the hint animation, the delayed hint reset, volume
     * refreshes after key events and remote-status polling. Several callers check it for null
     * because it exists only once onCreate has run.
     */
    private Handler uiHandler3 = null;
    /**
     * Set once onResume has started the remote-status query. onPause clears it, which also stops
     * the 30-second re-query scheduled in sendLongPressHome.
     */
    private boolean queryPosted = false;
    /**
     * Path of the last successful capture; the popup's click handler reads it when clicked, so it
     * opens the latest picture.
     */
    private String screenshotPath = null;
    /**
     * Used only to test whether the device address can be reached, for the log line written before
     * the power key is sent.
     */
    private WolManager deviceChecker = new WolManager();
    private TouchpadMiBoxPage rcView;
    /**
     * Hint state read by uiHandler3 and updateState: 0 shows the default touchpad hint, 1 animates
     * the powering-on dots, 2 clears the text and returns to 0 after two seconds, and 3 and 4 show
     * fixed messages.
     */
    private int state = 0;
    /**
     * What-codes for uiHandler3: dotsMessage drives the dot animation and hideHintMessage returns
     * the hint to state 0.
     */
    private int dotsMessage = 0x0A;
    private int hideHintMessage = 0x14;

    /**
     * Created lazily by createScreenshotPopup and reused for later captures.
     */
    private PopupWindow screenshotPopup;

    /**
     * Creates the touchpad page and keeps it in rcView so the activity can reach its tip views,
     * buttons and volume bar; the same object is returned as the key-action controller.
     */
    @Override
    public KeyActionHandler createController() {
        rcView = TouchpadMiBoxPage.newInstance(this);
        return rcView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base setup runs before anything here touches views or device data.
        super.onCreate(savedInstanceState);

        // animates the "powering on" hint and restores the default hint afterwards
        uiHandler3 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The animation continues only while state is still 1. Once updateState moves to
                // another state, the next queued message does nothing and the loop ends.
                if (msg.what == dotsMessage && state == 1) {
                    int idx = msg.arg1;
                    StringBuilder sb = new StringBuilder();
                    // Appends idx+1 dots, then pads with spaces up to four characters. For
                    // example, idx 0 gives one dot and three spaces, and idx 1 gives two dots and
                    // two spaces.
                    for (int i = 0; i <= idx; i++) {
                        sb.append(".");
                    }
                    for (int i = idx; i < 3; i++) {
                        sb.append(" ");
                    }
                    rcView.getFirstTipsView().setText("正在开机，请稍后" + sb.toString());
                    Message nextMsg = Message.obtain();
                    nextMsg.what = dotsMessage;
                    // arg1 alternates 0, 1, 0, 1 every 200 ms, so the hint switches between the
                    // one-dot and two-dot forms until the state changes.
                    nextMsg.arg1 = (idx + 1) % 2;
                    uiHandler3.sendMessageDelayed(nextMsg, 200);
                } else if(msg.what == hideHintMessage) {
                    // Arrives two seconds after state 2 and restores the default hint.
                    updateState(0);
                }
            }
        };

        // With projection enabled and the activity already in landscape, the projection screen
        // opens at once and receives the target MAC, so it controls the same device.
        if (RcSettings.isProjectEnabled(this)) {
            Configuration config = this.getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Intent i = new Intent(this, RCProjectActivity.class);
                i.putExtra("mac", targetMac);
                startActivity(i);
            }
        }
        // Posters get a translucent white mask but are switched off on this screen.
        getPosterLoader().setMaskColor(getResources().getColor(R.color.white_40_percent));
        getPosterLoader().setPosterEnabled(false);
        bindControlButtons();

        // deviceData is overwritten only when a selection exists, so a null selection leaves the
        // previous device in place for the power button.
        if (getSelectedDevice() != null) {
            this.deviceData = getSelectedDevice();
        }
        // Device updates and status changes are only logged here.
        setDeviceUpdateCallback(new AirkanClient.DeviceUpdateCallback() {

            @Override
            public void onDeviceUpdate(ParcelDeviceData deviceData) {
                Log.e("MiboxRCActivity", "onConnectStart : " + deviceData);
            }

            @Override
            public void onDeviceStatusChanged(ParcelDeviceData deviceData, int status, int errorCode, boolean friendly) {
                Log.e("MiboxRCActivity", "onConnectEnd : " + deviceData);
            }
        });

        // The tracker is created last; connectByIntent and onDestroy skip it while it is null.
        mediaInfoTracker = new MediaInfoTracker();
    }

    /**
     * Synchronized so that concurrent callers apply the state and view changes one at a time. The
     * state is stored before the view checks, so the dot animation sees the new value even when
     * the tip views are missing.
     */
    private synchronized void updateState(int state) {
        this.state = state;
        if(rcView == null) {
            return;
        }

        final TextView view1 =rcView.getFirstTipsView();
        final TextView view2 =rcView.getSecondTipsView();
        if(view1 == null || view2 == null) {
            return;
        }
        try {
            // State 0 shows both tips and picks the mouse hint or the gesture hint from the
            // current setting.
            if(state == 0) {
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.VISIBLE);
                if (RcSettings.isMouseEnabled(this)) {
                    view1.setText(R.string.mouse_hint);
                } else {
                    view1.setText(R.string.gesture_pad_orietaion_tips);
                }
                view1.setTextColor(getResources().getColor(R.color.bebebe));
            } else {
                // Every non-zero state hides the second tip and recolors the first.
                view2.setVisibility(View.INVISIBLE);
                view1.setTextColor(getResources().getColor(R.color.bottom_bar_subtitle_color));
                if(state == 1) {
                    // Starts the dot animation from arg1 0; the handler then keeps it going while
                    // the state stays 1.
                    Message msg = Message.obtain();
                    msg.what = dotsMessage;
                    msg.arg1 = 0;
                    if(uiHandler3 != null) {
                        uiHandler3.sendMessage(msg);
                    }
                } else if(state == 2) {
                    view1.setText("");
                    if (uiHandler3 != null) {
                        // hideHintMessage, delivered 2000 ms later, calls updateState(0).
                        uiHandler3.sendEmptyMessageDelayed(hideHintMessage, 2 * 1000);
                    }
                } else if(state == 3) {
                    view1.setText("开机失败，请检查设备电源和网络是否正常");
                } else if(state == 4) {
                    view1.setText("请用电源键开机");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the screenshot and menu buttons and caches the controller's input view as
     * listenButton, which setupVoiceInput and onMessage use later.
     */
    private void bindControlButtons() {
        listenButton = getController().getInputView();

        rcView.getScreenShotButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onScreenshotClicked();
            }
        });

        // The menu view works as the power control. It copies the device MAC into targetMac, then
        // connects when no device is selected or sends KEYCODE_POWER to the selected one.
        getController().getMenuView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(deviceData != null)
                {
                    int device_code = deviceData.deviceCode;
                }

                if(deviceData != null)
                {
                    targetMac = deviceData.mac;
                }

                // isServerConnectable is evaluated only when deviceData exists, because the &&
                // short-circuits.
                Log.i("MiboxRCActivity", "before power key, isAlive: " + (deviceData != null && deviceChecker.isServerConnectable(deviceData.address)));
                // Without a selected device, the stored deviceData is used to connect instead of
                // sending a key.
                if(getSelectedDevice() == null)
                {
                    connectByDevice(deviceData);
                }
                else
                {
                    getController().pressKey(KeyEvent.KEYCODE_POWER);
                }
            }
        });
    }

    @Override
    protected void connectByIntent() {
        setMessageCallback(airkanListener);
        super.connectByIntent();
        if (getSelectedDevice() != null) {
            this.deviceData = getSelectedDevice();
        }
        AssistantStatistics.getInstance(this)
                .reportRcEntry(getActivityName(),
                        "DefaultRC");
        // The mousepad is attached only for a direct connection, not when the remote path is
        // flagged by sRemoteSelected.
        if (isConnected() && !MilinkActivity.sRemoteSelected) {
            ((TouchpadMiBoxPage) getController()).attachMousepadActivity(this);
        }
        // The tracker skips registration when there is no UDT manager, and repeated calls do not
        // register the listener twice.
        if (mediaInfoTracker != null) {
            mediaInfoTracker.registerPosterListener(this);
            mediaInfoTracker.requestShareInfo(this);
        }
        setupVolumeControl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AssistantStatistics.getInstance(this).startActivityStat(this, "RCActivity");
        // With projection on, the screen may rotate, so onConfigurationChanged can react to
        // landscape; otherwise it is locked to portrait. The orientation is requested only when it
        // differs from the current request.
        if (RcSettings.isProjectEnabled(this)
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (!RcSettings.isProjectEnabled(this)
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // On the first resume with the remote path selected, shows the last known remote status
        // and starts a status query. queryPosted keeps later resumes from repeating this until
        // onPause clears it.
        if (!queryPosted & MilinkActivity.sRemoteSelected) {
            Log.i("MiboxRCActivity", "call postQueryOnRemoteBinderInfo when RC Activity oncreated");
            ((TouchpadMiBoxPage) getController()).setTipsText(MilinkActivity.sRemoteStatus);
            queryPosted = true;
            sendLongPressHome();

        } else {
            ((TouchpadMiBoxPage) getController()).applyMouseMode(RcSettings.isMouseEnabled(this));
            // The default hint is restored unless the powering-on animation (state 1) is running.
            if (this.state != 1) {
                updateState(0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing queryPosted lets the next onResume query again and makes pending delayed
        // re-queries skip their fetch.
        queryPosted = false;
        AssistantStatistics.getInstance(this).getAccountName();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports the stored touchpad mode only when one has been saved.
        String mode = JsonStorage.getPrefs(this).getString("pad_mode", null);
        if (mode != null) {
            AssistantStatistics.getInstance(this).reportRcMode(mode);
        }
    }

    @Override
    protected void onDestroy() {
        // A failure in refreshBinders is printed, so the rest of the teardown still runs.
        try {
            DeviceManager deviceManager = getDeviceManager();
            if(deviceManager != null) {
                deviceManager.refreshBinders(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        KeyActionHandler controller = getController();

        // The mousepad is detached only when the controller is the touchpad page built in
        // createController.
        if(controller != null && controller instanceof TouchpadMiBoxPage) {
            ((TouchpadMiBoxPage) controller).detachMousepad(this);
        }

        // Releases the voice helper, which exists only if setupVoiceInput found voice support.
        if(speechHelper != null) {
            speechHelper.release();
        }
        // Unregisters the poster listener; the tracker does nothing if it never registered.
        if (mediaInfoTracker != null) {
            mediaInfoTracker.unregisterPosterListener(this);
        }
        // The base teardown runs last, after this class has released what it set up.
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the updated configuration. On a turn to landscape with projection enabled, it
        // hands over to the projection screen and finishes this one.
        if (RcSettings.isProjectEnabled(this)) {
            Configuration config = this.getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Intent i = new Intent(this, RCProjectActivity.class);
                i.putExtra("mac", targetMac);
                startActivity(i);
                finish();
            }
        }
    }

    public boolean isFloatingWindow() {
        return true;
    }

    @Override
    public boolean isAliasEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes with a slide-down exit animation instead of the default transition.
        finish();
        overridePendingTransition(R.anim.activity_none_exit, R.anim.popup_down_out);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Each key up schedules a fresh volume query 500 ms later; the event is still passed to
        // the base class.
        if(uiHandler3 != null) {
            uiHandler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupVolumeControl();
                }
            }, 500);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key down does the same as key up, so one press refreshes the volume bar twice.
        if(uiHandler3 != null) {
            uiHandler3.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupVolumeControl();
                }
            }, 500);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMessage(String device) {
        Log.i("mouse", "onAirkanConnectedDeviceChanged");
        if (device != null && getSelectedDevice() != null) {
            this.deviceData = getSelectedDevice();
            if ((getSelectedDevice().vc == 1 || VoiceManager.isErrorCode(getSelectedDevice().deviceCode))
                    && listenButton != null
                    && listenButton.getVisibility() != View.VISIBLE) {
                    Log.d("mouse", "setupIFlySpeech when airkan connected");
                    setupVoiceInput();
            }
        }
        if (!MilinkActivity.sRemoteSelected) {
            ((TouchpadMiBoxPage) getController()).attachMousepadActivity(this);
            setupVolumeControl();
        }
    }

    @Override
    protected void onRemoteReady() {
        super.onRemoteReady();
        setupVoiceInput();
        // With a session code below 32, the Bluetooth MAC query is skipped entirely.
        if (AssistantDelegate.getExistingInstance().getSessionCode() < 32) {
            return;
        }
        ParcelDeviceData deviceData = getSelectedDevice();
        if (deviceData == null) {
            return;
        }
        final String mac = deviceData.mac;
        if (mac == null) {
            return;
        }
        // A stored binder name means this MAC was already looked up, so no request is sent.
        if (getDeviceManager().loadBinderName(mac) != null) {
            return;
        }
        AssistantDelegate.getExistingInstance().getUdtManager().getSocialRequest().getBluetoothMac().respond(
                AssistantDelegate.getExistingInstance().getUdtManager().getRemoteTarget(),
        new Callback2() {
            @Override
            public void onSuccess(String result, byte[] data) {
                try {
                    JSONObject jo = new JSONObject(result);
                    String bluetoothMac = jo.getString("bluetooth_mac");
                    getDeviceManager().saveBinderName(mac, bluetoothMac);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String error) {
            }
        });
    }

    /**
     * Registers a status listener, then issues the first remote-status fetch. Each reported status
     * is stored in sRemoteStatus and shown on the touchpad tips. It also schedules another fetch
     * 30 seconds later, so polling repeats every 30 s while the remote path is selected and
     * queryPosted stays set.
     */
    private void sendLongPressHome() {
        RemoteAccessProvider.getInstance().setStatusListener(
                new RemoteAccessUtils.StatusListener() {
                    @Override
                    public void onStatus(final String mac) {
                        MilinkActivity.sRemoteStatus = mac;
                        // The tips are updated through uiHandler3 so the text is set on the
                        // handler's thread; a cast or view failure is only printed.
                        uiHandler3.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((TouchpadMiBoxPage) getController()).setTipsText(mac);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // query the remote status again later while the remote connection is still in use
                        uiHandler3.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Both flags are checked when the delayed task runs, not when
                                    // it was posted, so a pause in between cancels this round and
                                    // ends the polling.
                                    if (MilinkActivity.sRemoteSelected && queryPosted) {
                                        Log.i(this.getClass().getName(), "remote query in assistant RC");
                                        RemoteAccessProvider.getInstance().fetchRemoteStatus(
                                                MiboxRCActivity.this,
                                                RcSettings.deviceKey(MilinkActivity.sRemoteDevice));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 30 * 1000);
                    }
                }
        );
        // The first fetch; later fetches come from the listener registered above.
        RemoteAccessProvider.getInstance().fetchRemoteStatus(
                this,
                RcSettings.deviceKey(MilinkActivity.sRemoteDevice));
    }

    /**
     * Builds a VolumeController for the selected device, queries its volume to show and fill the
     * seek bar, and sends user drags back through setVolume. Each call makes a new controller and
     * replaces the seek bar listener, so the bar drives the newest controller.
     */
    private void setupVolumeControl() {
        if(getSelectedDevice() != null) {
            final ParcelDeviceData deviceData = getSelectedDevice();
            final VolumeController volumeController = new VolumeController(MiboxRCActivity.this,
                    deviceData.address, deviceData.mac, new VolumeController.VolumeListener() {

                @Override
                public void onVolume(int current, int max) {
                    // The volume row becomes visible only after the device answers. For example,
                    // current 7 and max 15 set the bar to 7 out of 15.
                    rcView.getVolumeLayout().setVisibility(View.VISIBLE);
                    SeekBar seekBar = rcView.getVolumeSeekBar();
                    seekBar.setMax(max);
                    seekBar.setProgress(current);
                }
            });
            volumeController.queryVolume();

            rcView.getVolumeSeekBar().setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags send a volume, so setProgress from onVolume does not
                            // echo back to the device.
                            if(fromUser) {
                                Log.d("", "SetVolume " + progress);
                                volumeController.setVolume(progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                    @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // A statistics event is reported when the user lets go of the bar.
                            AssistantStatistics.getInstance(MiboxRCActivity.this.getBaseContext())
                                    .reportVolume("");
                        }
                    });
        }
    }

    // for updating poster and media id
    private class MediaInfoTracker {
        /**
         * Guards against registering twice and against unregistering a listener that was never
         * added.
         */
        private boolean registered = false;

        /**
         * Returns early without a UDT manager, leaving registered false so a later call can try
         * again.
         */
        public void registerPosterListener(MilinkActivity activity) {
            if (activity.getUdtManager() == null) {
                return;
            }
            if (!registered) {
                activity.getUdtManager().getMethodInvoker()
                        .registerPosterChangeListener(this.posterListener);
                registered = true;
            }
        }

        /**
         * Calls the UDT manager only when registration had succeeded.
         */
        public void unregisterPosterListener(MilinkActivity activity) {
            if (registered) {
                activity.getUdtManager().getMethodInvoker()
                        .unRegisterPosterChangeListener(this.posterListener);
                registered = false;
            }
        }

        /**
         * Asks the TV for its current share info; the reply arrives in mediaInfoCallback.
         */
        public void requestShareInfo(MilinkActivity activity) {
            if (activity.getUdtManager() == null) {
                return;
            }
            activity.getUdtManager()
                    .getMethodInvoker().getShareInfo(mediaInfoCallback);
        }

        private UDTClientListener.OnPosterChangeListener posterListener =
                new UDTClientListener.OnPosterChangeListener() {

            @Override
            public void OnPosterChanged(int i, JSONObject jsonObject) {
                Log.i("", "OnPosterChanged " + jsonObject.toString());
            }

            @Override
            public void OnTVStatusChanged(JSONObject jsonObject, int type) {
                Log.i("", "OnTVStatusChanged " + jsonObject.toString());
                // optString returns an empty string for an absent key, so a missing topPackageName
                // takes the media branch, and a missing extraInfo then fails JSON parsing and
                // clears both fields.
                String pkg = jsonObject.optString("topPackageName");
                String extraInfo = jsonObject.optString("extraInfo");
                Log.i("", "OnTVStatusChanged " + pkg + " " + extraInfo);
                // For example, an empty package with extraInfo {"mediaId":12,"mediaCi":3} stores
                // mediaId "12" and mediaCi "3". A parse error or any other case clears both
                // fields.
                if ("".equalsIgnoreCase(pkg) && extraInfo != null) {
                    try {
                        JSONObject extra = new JSONObject(extraInfo);
                        int mediaId = extra.optInt("mediaId", -1);
                        int mediaCi = extra.optInt("mediaCi", -1);
                        // -1 is the default used when the key is absent, so both keys must be
                        // present to keep the values.
                        if (mediaId != -1 && mediaCi != -1) {
                            MiboxRCActivity.this.mediaId = String.valueOf(mediaId);
                            MiboxRCActivity.this.mediaCi  = String.valueOf(mediaCi);
                            Log.i("", "media " + mediaId);
                            return;
                        } else {
                            Log.i("", "OnTVStatusChanged " + mediaId + " " + mediaCi);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reached whenever no media pair was stored above.
                MiboxRCActivity.this.mediaId = null;
                MiboxRCActivity.this.mediaCi = null;
                Log.i("", "media null " + mediaId);
            }
        }; // end OnPosterChangeListener

        /**
         * Handles the share-info reply. It reads the object keyed by OnlineMediaInfo's simple
         * class name, parses it, and stores mediaId and mediaCi when the id is zero or more;
         * otherwise both are cleared.
         */
        UDTClientManagerImpl.UDTCallBack mediaInfoCallback = new UDTClientManagerImpl.UDTCallBack() {
            @Override
            public void onSuccess(JSONObject data, byte[] dataBytes) {
                Log.i("MiboxRCActivity", "onSuccess,mediaid info data: " + data);
                JSONObject mediaJSON = null;
                if (data != null) {
                    try {
                        // A missing key leaves mediaJSON null, and that null is still passed to
                        // OnlineMediaInfo.parse.
                        mediaJSON = data.getJSONObject(OnlineMediaInfo.class.getSimpleName());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("MiboxRCActivity", "parse mediaid failed");
                    }
                }
                OnlineMediaInfo mediaInfo = OnlineMediaInfo.parse(mediaJSON);
                if (mediaInfo != null) {
                    // For example, id 0 with ci 2 stores "0" and "2", while id -1 clears both
                    // fields.
                    if (mediaInfo.getMediaId() >= 0) {
                        MiboxRCActivity.this.mediaId = String.valueOf(mediaInfo.getMediaId());
                        MiboxRCActivity.this.mediaCi  = String.valueOf(mediaInfo.getMediaCi());
                        return;
                    } else {
                        Log.i("MiboxRCActivity", "mediaId < 0");
                    }
                } else {
                    Log.i("MiboxRCActivity", "mediaInfo is null");
                }
                MiboxRCActivity.this.mediaId = null;
                MiboxRCActivity.this.mediaCi = null;
                Log.i("", "media null2 " + mediaId);
            }

            @Override
            public void onFailed(JSONObject data, String msg) {
                Log.i("MiboxRCActivity", "getPlayingVideoInfo onFailed,msg :" + msg);
            }

            @Override
            public void onProgressUpdate(int value, int maxValue) {
            }
        };
    }// end MediaInfoTracker

    /**
     * Created on the first touch of the voice button.
     */
    private VoiceListenPopup voicePopup;
    /**
     * The controller's input view, taken in bindControlButtons and shown or hidden by
     * setupVoiceInput.
     */
    private View listenButton;
    /**
     * Created when voice support is first found, then reused on later setups; released in
     * onDestroy.
     */
    private VoiceManager speechHelper;
    /**
     * Bound to the looper of the thread that constructs the activity; used to post screenshot UI
     * and toasts from capture callbacks.
     */
    private Handler mainHandler = new Handler();

    /**
     * Shows the voice button and initialises VoiceManager with the device address when the device
     * has vc 1 or an error code accepted by VoiceManager; otherwise it hides the button. The touch
     * listener is attached in both cases.
     */
    private void setupVoiceInput() {
        Log.d("MiboxRCActivity", "setupIFlySpeech");
        ParcelDeviceData dev = getSelectedDevice();
        if (dev != null
                && (dev.vc == 1
                    || VoiceManager.isErrorCode(dev.deviceCode))) {
            Log.d("MiboxRCActivity", "voice supported");
            listenButton.setVisibility(View.VISIBLE);
            if (speechHelper == null) {
                speechHelper = new VoiceManager(this);
            }
            speechHelper.init(this.getBaseContext(), dev.address);
        } else {
            Log.d("MiboxRCActivity", "voice not supported");
            listenButton.setVisibility(View.GONE);
        }
        // Press and hold. Down vibrates if enabled, shows the listening popup, records
        // touchDownTime and starts speech. Up stops speech, hides the popup and disables the
        // button. Returning false leaves the event for further handling, such as the empty click
        // listener.
        listenButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (voicePopup == null) {
                    voicePopup = new VoiceListenPopup(MiboxRCActivity.this, listenButton);
                }
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        Log.i("MiboxRCActivity",
                                "mListenButton onTouch, MotionEvent.ACTION_DOWN");
                        if (RcSettings.isVibratorEnabled(MiboxRCActivity.this)) {
                            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
                        }
                        voicePopup.show(getWindow().getDecorView());
                        touchDownTime = (new Date()).getTime();

                        if (speechHelper != null) {
                            speechHelper.startSpeech();
                        }

                        AssistantStatistics.getInstance(MiboxRCActivity.this.getBaseContext()).reportClickExtra("Voice", "");
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.i("MiboxRCActivity",
                                "mListenButton onTouch, MotionEvent.ACTION_UP");

                        if (speechHelper != null) {
                            speechHelper.stopSpeech();
                        }

                        listenButton.setEnabled(false);

                        voicePopup.dismiss();

                        // a very short press is treated as a misuse of the voice key
                        long duration = (new Date()).getTime() - touchDownTime;
                        if (duration < 400) {
                            Toast.makeText(MiboxRCActivity.this.getBaseContext(), "请按住语音键说话", Toast.LENGTH_SHORT).show();
                        }
                        // Reset after each release so the next press is timed from its own down.
                        touchDownTime = 0;

                        if (uiHandler3 != null) {
                            uiHandler3.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The button stays disabled for 500 ms after each release.
                                    listenButton.setEnabled(true);
                                }
                            }, 500);
                        }
                        break;
                        default:
                            break;
                }
                return false;
            }
        });
        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Builds the popup once. Its content view opens the picture at screenshotPath, read at click
     * time, then dismisses the popup.
     */
    private void createScreenshotPopup() {
        Log.i("MiboxRCActivity", "setupPopup");
        if (screenshotPopup == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.popup_tvscreenshot_info, null);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("MiboxRCActivity", "contentView on Click Listener");
                    AssistantStatistics.getInstance(MiboxRCActivity.this.getBaseContext())
                        .reportScreenShotShow("NewPost", "MiBoxRCActivity");

                    Intent intent = new Intent();
                    intent.setClass(MiboxRCActivity.this.getBaseContext(), ScreenShotPictureActivity.class);
                    intent.putExtra("path", screenshotPath);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    if (screenshotPopup != null && screenshotPopup.isShowing()) {
                        screenshotPopup.dismiss();
                    }
                }
            });

            // Full width, with a height from the margin_200 dimension, and focusable.
            screenshotPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.margin_200), true);
            ColorDrawable dw = new ColorDrawable(0xf25b6274);
            screenshotPopup.setBackgroundDrawable(dw);
        }
    }

    /**
     * Posted to mainHandler so the view work runs on that handler's thread. It fills the time
     * label with the hour and the zero-padded minute, then shows the popup at the top unless the
     * activity is finishing.
     */
    private void showScreenshotPopup() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Time time = new Time();
                time.setToNow();
                int mimute = time.minute;
                int hour = time.hour;
                String amPm = "";
                TextView timeText =
                        (TextView) screenshotPopup.getContentView().findViewById(R.id.title_time_text);
                // Hours past 12 are shifted down by 12: 14:05 shows "2:05", 9:07 shows "9:07", and
                // 12:30 stays "12:30".
                if (hour > 12) {
                    amPm = "";
                    hour -= 12;
                }
                String minuteString;
                if (mimute < 10)
                    minuteString = "0" + mimute;
                else
                    minuteString = "" + mimute;
                timeText.setText(amPm + hour + ":" + minuteString);
                // The popup is not shown on a finishing activity, although the time label was
                // already set.
                if (!isFinishing()) {
                    screenshotPopup.showAtLocation(getWindow().getDecorView(),
                            Gravity.TOP | Gravity.CENTER, 0, 0);
                } else {
                    Log.i("MiboxRCActivity", "mActivity.isFinising()");
                }
            }
        });
    }

    /**
     * Copies the vibration setting into the key-event manager and vibrates once; captureScreenshot
     * calls it as feedback.
     */
    private void applyInputMode() {
        if (getKeyEventManager() != null) {
            RCKeyEventManager keyEventManager = getKeyEventManager();
            keyEventManager.setVibrateEnabled(RcSettings.isVibratorEnabled(this));
            keyEventManager.vibrate();
        }
    }

    /**
     * A remote-path session only shows a toast. Otherwise a selected device with an address is
     * required. On API 23 and later, the storage write permission is checked first and requested
     * if missing, and capture resumes in onRequestPermissionsResult.
     */
    private void onScreenshotClicked() {
        if (MilinkActivity.sRemoteSelected) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            if (getSelectedDevice() == null || getSelectedDevice().address == null) {
                Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT).show();
                AssistantStatistics.getInstance(this).reportRemoteControlResult(AssistantStatistics.Result.FAIL,
                        getActivityName());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int checkType = this.getApplication().checkSelfPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (checkType == PackageManager.PERMISSION_GRANTED) {
                        captureScreenshot();
                    } else {
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                REQUEST_PERMISSION_CODE);
                    }
                } else {
                    captureScreenshot();
                }
            }
        }
    }

    /**
     * Plays the shutter sound, gives vibration feedback and asks ScreenshotHelper to capture the
     * screen of the selected device. It dereferences getSelectedDevice, so a device must still be
     * selected when it runs.
     */
    private void captureScreenshot() {

        ScreenshotHelper.playScreenshotSound(this, R.raw.camera_click);

        applyInputMode();
        ScreenshotHelper.captureTvScreen(this,
                getSelectedDevice().address,
                getSelectedDevice(),
                new ScreenshotHelper.CaptureCallback() {
                    @Override
                    public void onCaptureResult(int code, final String path) {
                        Log.i("MiboxRCActivity",
                                "onTouch, result = " + code + " path = " + path);
                        // Code 0 means success: the path is saved, the popup (continuous mode) or
                        // the picture screen is shown, and success is reported.
                        if (code == 0) {
                            screenshotPath = path;
                            if (RcSettings.isContinuousScreenshotEnabled(getBaseContext())) {
                                createScreenshotPopup();
                                showScreenshotPopup();
                            } else {
                                Intent i = new Intent();
                                i.setClass(MiboxRCActivity.this.getBaseContext(),
                                        ScreenShotPictureActivity.class);
                                i.putExtra("path", path);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                            AssistantStatistics.getInstance(MiboxRCActivity.this.getBaseContext()).reportRemoteControlResult(
                                    AssistantStatistics.Result.SUCC,
                                    getActivityName());
                        } else if (code == 10001) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), "",
                                            Toast.LENGTH_SHORT).show();
                                    AssistantStatistics.getInstance(MiboxRCActivity.this.getBaseContext()).reportRemoteControlResult(
                                            AssistantStatistics.Result.FAIL,
                                            getActivityName());
                                }
                            });
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getBaseContext(), "",
                                            Toast.LENGTH_SHORT).show();
                                    AssistantStatistics.getInstance(MiboxRCActivity.this.getBaseContext()).reportRemoteControlResult(
                                            AssistantStatistics.Result.FAIL,
                                            getActivityName());
                                }
                            });
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("MiboxRCActivity", "onRequestPermissionsResult code = " + requestCode);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                captureScreenshot();
            } else {
                Toast.makeText(this, "无法获取相册数据", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Created in onCreate.
     */
    private MediaInfoTracker mediaInfoTracker;

    /**
     * Last known selected device; overwritten only when a selection exists.
     */
    private ParcelDeviceData deviceData;

    /**
     * Media identifiers for what the TV is playing, set or cleared by MediaInfoTracker; null means
     * unknown.
     */
    private String mediaId;
    private String mediaCi;
    /**
     * Time in milliseconds when the voice button was pressed, used to measure how long the press
     * lasted.
     */
    private long touchDownTime;

    /**
     * Registered in connectByIntent. On each connection message it attaches the mousepad and
     * refreshes the volume unless the remote path is selected. Unlike onMessage, it does not touch
     * deviceData or voice input.
     */
    private MilinkActivity.MessageCallback airkanListener = new MilinkActivity.MessageCallback() {

        @Override
        public void onMessage(String mac) {
            Log.i("mouse", "onAirkanConnectedDeviceChanged");
            if (!MilinkActivity.sRemoteSelected) {
                ((TouchpadMiBoxPage) getController()).attachMousepadActivity(MiboxRCActivity.this);
                setupVolumeControl();
            }

        }

    };
}
