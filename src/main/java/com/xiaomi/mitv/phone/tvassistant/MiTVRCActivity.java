/*
 * Runs a touchpad remote control for the selected TV: it builds the touchpad view, wires its
 * power, screenshot, volume and voice controls, and tracks which media the TV is playing. onCreate
 * creates uiHandler2, which drives the power-on animation and timeout through powerState.
 * connectByIntent attaches the mouse, starts media tracking and reads the volume. onRemoteReady
 * then enables voice input and may fetch and store a Bluetooth address. Shared state includes the
 * cached deviceData, powerState, screenshotPath and the mediaId/mediaCi pair, which two separate
 * callbacks both write. With project mode enabled, a landscape orientation hands control to
 * RCProjectActivity.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.xiaomi.mitv.rpc.Callback2;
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
import com.xiaomi.mitv.phone.tvassistant.ui.rc.MiboxTouchpadView;
import com.xiaomi.mitv.phone.tvassistant.util.ScreenshotHelper;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.OnlineMediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class MiTVRCActivity extends MiboxRCVideoControlActivity {
    /**
     * The touchpad view built by createController; the tips, volume and screenshot code all reach
     * their widgets through it.
     */
    private MiboxTouchpadView rcView;
    /**
     * The last non-null selected device, kept when the selection becomes null so the power button
     * can still target that device.
     */
    private ParcelDeviceData deviceData;
    /**
     * Handler created in onCreate; the power animation, the delayed volume refresh, the
     * voice-button re-enable and the remote-status polling all go through it.
     */
    private Handler uiHandler2 = null;
    /**
     * Set when a remote-status query starts in onResume and cleared in onPause; the 30-second
     * re-query in queryRemoteStatus stops once it is false.
     */
    private boolean binderQueried = false;
    private View voiceButton;
    /**
     * Created lazily in setupVoiceButton and released in onDestroy.
     */
    private VoiceManager voiceRecorder;

    /**
     * Path of the latest successful capture, read by the screenshot popup when it is tapped.
     */
    private String screenshotPath = null;
    /**
     * Builds the touchpad view and keeps it as rcView, so the view that handles key actions and
     * the one whose widgets this activity updates are the same object.
     */
    @Override
    public KeyActionHandler createController() {
        rcView = MiboxTouchpadView.create(this);
        return rcView;
    }

    /**
     * Builds uiHandler2 first, because updatePowerState and the key handlers post to it and each
     * checks it for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler2 = new Handler() {
            public void handleMessage(Message msg) {
                // An animation frame is drawn only while powerState is still 1; once the state
                // changes, the pending message is dropped without being re-posted, which ends the
                // loop.
                if (msg.what == MSG_POWER_ANIM && powerState == 1) {
                    int state = msg.arg1;
                    int stateMax = 2;
                    int i;
                    StringBuilder sb = new StringBuilder();
                    // State s gives s+1 dots, then 3-s spaces, so the text keeps the same width:
                    // state 0 gives one dot and three spaces, and state 1 gives two dots and two
                    // spaces.
                    for (i = 0; i <= state; i++) {
                        sb.append(".");
                    }
                    for (i = state;i < stateMax + 1;i++ ) {
                        sb.append(" ");
                    }
                    rcView.getFirstTipsView()
                        .setText("正在开机，请稍后" + sb.toString());
                    Message msg2 = Message.obtain();
                    msg2.what = MSG_POWER_ANIM;
                    // The next state is (state+1) % 2, so frames alternate 0, 1, 0, 1 every 200 ms
                    // and the three-dot frame is never reached.
                    msg2.arg1 = (state + 1) % (stateMax);
                    uiHandler2.sendMessageDelayed(msg2, 200);
                } else if (msg.what == MSG_POWER_TIMEOUT) {
                    updatePowerState(0);
                }
            }
        };

        // In project mode a landscape start also opens RCProjectActivity with the connected MAC;
        // unlike onConfigurationChanged, this path does not finish this activity.
        if(RcSettings.isProjectEnabled(this)
                && getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
            Intent i= new Intent(this, RCProjectActivity.class);
            i.putExtra("mac", getConnectedMac());
            startActivity(i);
        }
        // Posters are turned off for this screen, and a 40%-white mask colour is set on the
        // loader.
        getPosterLoader().setMaskColor(getResources().getColor(R.color.white_40_percent));
        getPosterLoader().setPosterEnabled(false);
        bindControlButtons();
        // Only a non-null selection replaces deviceData, so an earlier device survives a missing
        // selection.
        if (getSelectedDevice() != null) {
            deviceData = getSelectedDevice();
       }

        // Both callbacks only log the device.
        setDeviceUpdateCallback(new AirkanClient.DeviceUpdateCallback() {
            @Override
            public void onDeviceStatusChanged(ParcelDeviceData device,
                    int operation, int status, boolean ack) {
                Log.e("", "onConnectEnd : " + device);
            }

            @Override
            public void onDeviceUpdate(ParcelDeviceData device) {
                Log.e("", "onConnectStart : " + device);
            }
        });

        // connectByIntent and onDestroy check mediaTracker for null before using it.
        mediaTracker = new PlayingMediaTracker();
    }

    private int powerState = 0;

// 0 状态正常
// 1 状态开机中，需要显示动画
// 2 状态开机成功，显示短信息
// 3 开机失败
// 4 设备未通电状态
    private synchronized void updatePowerState(int newPowerState) {
        // Records the new state and then, when rcView and both tip views exist, updates the tips.
        // State 0 restores the mouse or gesture hint, 1 starts the dot animation, 2 clears the
        // text and schedules the reset to 0, 3 shows a failure message and 4 asks for the power
        // key. The method is synchronized and catches any exception, so a view error only prints a
        // trace.
        powerState = newPowerState;
        // powerState is stored before this check, so it is kept even when there is no view to
        // update yet.
        if (rcView == null) {
            return;
        }
        TextView vFirstTips = rcView.getFirstTipsView();
        TextView vSecondTips = rcView.getSecondTipsView();
        if (vFirstTips == null || vSecondTips == null) {
            return;
        }

        try {
                // Only state 0 shows the second tip line; every other state hides it and switches
                // the first line to the subtitle colour.
                if (newPowerState == 0) {
                        vFirstTips.setVisibility(View.VISIBLE);
                        vSecondTips.setVisibility(View.VISIBLE);
                        if (RcSettings.isMouseEnabled(this)) {
                                vFirstTips.setText(R.string.mouse_hint);
                        } else {
                                vFirstTips.setText(R.string.gesture_pad_orietaion_tips);
                        }
                        vFirstTips
                                        .setTextColor(getResources().getColor(R.color.bebebe));
                } else {
                        vSecondTips.setVisibility(View.INVISIBLE);
                        vFirstTips.setTextColor(
                                getResources().getColor(R.color.bottom_bar_subtitle_color));
                        // Sends frame 0 at once; uiHandler2 keeps the animation going for as long
                        // as powerState stays 1.
                        if (newPowerState == 1) { // waiting for poweron
                                Message msg2 = Message.obtain();
                                msg2.what = MSG_POWER_ANIM;
                                msg2.arg1 = 0;
                                if (uiHandler2 != null) {
                                    uiHandler2.sendMessage(msg2);
                                }
                        } else if (newPowerState == 2) {  // poweron success
                            vFirstTips.setText("");
                            if (uiHandler2 != null) {
                                // After two seconds MSG_POWER_TIMEOUT calls updatePowerState(0),
                                // which restores the normal hint.
                                uiHandler2.sendEmptyMessageDelayed(MSG_POWER_TIMEOUT, 2000);
                            }
                        } else if (newPowerState == 3) { // poweron failed
                            vFirstTips.setText("开机失败，请检查设备电源和网络是否正常");
                        } else if (newPowerState == 4) {
                            vFirstTips.setText("请用电源键开机");
                        }
                }
        } catch (Exception e) {
                e.printStackTrace();
        }
    }
    /**
     * Used only in the log line that reports whether deviceData's address can be reached before
     * the power key is handled.
     */
    private WolManager aliveChecker = new WolManager();
    /**
     * The two what codes used by uiHandler2; they are set before any method of the activity can
     * run.
     */
    private int MSG_POWER_ANIM = 10;
    private int MSG_POWER_TIMEOUT = 20;
    /**
     * Needs rcView, so it has to run after the controller exists; it is called from onCreate after
     * super.onCreate.
     */
    private void bindControlButtons() {
        voiceButton = getController().getInputView();
        // The screenshot button leads to onScreenshotClicked, which checks the mode, the device
        // and the permission before any capture.
        rcView.getScreenShotButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onScreenshotClicked();
            }
        });
        // The menu view works as the power button: with no selected device it powers on the cached
        // deviceData and schedules a reconnect, otherwise it sends key 26, Android's power key
        // code.
        getController().getMenuView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceData != null) {
                    int deviceType = deviceData.deviceCode;
                }
                if (deviceData != null) {
                    // targetMac is taken from the cached device before the power-on path uses it.
                    targetMac = deviceData.mac;
                }
                // Calls aliveChecker on deviceData's address only when deviceData is non-null,
                // because of the short-circuit &&.
                Log.i("", "before power key, isAlive: " + (deviceData != null && aliveChecker.isServerConnectable(deviceData.address)));
                if (getSelectedDevice() == null) {
                    powerOnDevice(deviceData, false);
                    scheduleReconnect(30);
                } else {
                    getController().pressKey(26);
                }
            }
        });
    }

    @Override
    protected void connectByIntent() {
        // Registers the message callback before super.connectByIntent, so any message that the
        // connection triggers reaches it.
        setMessageCallback(messageCallback);

        super.connectByIntent();
        if (getSelectedDevice() != null) {
            deviceData = getSelectedDevice();
        }
        AssistantStatistics.getInstance(this).reportRemoteControl(getActivityName(), "DefaultRC");

        // The mouse is attached only when connected and not in remote mode, the same check that
        // onMessage uses.
        if (isConnected()) {
            if (!MilinkActivity.sRemoteSelected) {
                ((MiboxTouchpadView)getController()).attachMouse(this);
            }
        }
        if (mediaTracker != null) {
            mediaTracker.registerPosterListener(this);
            mediaTracker.requestPlayingInfo(this);
        }
        // Also shows the volume seek bar once the TV reports its volume.
        setupVolumeControl();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AssistantStatistics.getInstance(this).startActivityStat(this, "RCActivity");

        // Project mode allows the sensor to rotate the screen, which leads to RCProjectActivity
        // via onConfigurationChanged; otherwise the screen is held in portrait. The orientation is
        // only requested when it differs.
        if (RcSettings.isProjectEnabled(this)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // In remote mode the stored status is shown at once and polling starts, at most once per
        // resume because onPause clears binderQueried. The single & evaluates both operands, and
        // the result is the same as with &&.
        if (!binderQueried & MilinkActivity.sRemoteSelected) {
            Log.i("", "call postQueryOnRemoteBinderInfo when RC Activity oncreated");
            ((MiboxTouchpadView) getController()).setTipsText(MilinkActivity.sRemoteStatus);
            binderQueried = true;
            queryRemoteStatus();
        } else {
            ((MiboxTouchpadView)getController()).setMouseMode3(RcSettings.isMouseEnabled(this));
            // A running power-on animation (state 1) is left alone; any other state is reset to
            // the normal hint.
            if(powerState != 1){
               updatePowerState(0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag here makes the next 30-second re-query in queryRemoteStatus return
        // without fetching.
        binderQueried = false;
        AssistantStatistics.getInstance(this).getAccountName();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The pad mode is reported only if one has been stored.
        String rcmode = JsonStorage.getPrefs(this).getString("pad_mode", null);
        if (rcmode != null) {
            AssistantStatistics.getInstance(this).reportRcMode(rcmode);
        }
    }

    @Override
    protected void onDestroy() {
        // Errors from refreshing binders are caught, so the rest of the teardown still runs.
        try {
            DeviceManager manager = getDeviceManager();
            if (manager != null) {
                manager.refreshBinders(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // detachMouse is called only when the controller is the touchpad view; the instanceof test
        // also rejects null.
        KeyActionHandler ah = getController();
        if (ah != null && ah instanceof MiboxTouchpadView) {
            ((MiboxTouchpadView)ah).detachMouse(this);
        }
        if (voiceRecorder != null) {
            voiceRecorder.release();
        }
        if (mediaTracker != null) {
            mediaTracker.unregisterPosterListener(this);
        }
        // The superclass is torn down last, after the listeners and the recorder that depend on it
        // are released.
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After the rotation that onResume's sensor orientation allows, a landscape layout in
        // project mode opens RCProjectActivity and finishes this activity.
        if(RcSettings.isProjectEnabled(this)
                && getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
            Intent i= new Intent(this, RCProjectActivity.class);
            i.putExtra("mac", getConnectedMac());
            startActivity(i);
            finish();
        }
    }

    public boolean supportsRemoteControl() {
        return true;
    }

    public boolean supportsKeyEvents() {
        return true;
    }

    /**
     * Closes the screen with a slide-down animation and no enter animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.remote_input_popup_down_out, R.anim.activity_anim_none_v);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Re-reads the TV volume 500 ms after each key release and each key press, so the seek bar
        // follows any change the key made. Each refresh builds a new VolumeController.
        if (uiHandler2 != null) {
            uiHandler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupVolumeControl();
                }
            }, 500);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (uiHandler2 != null) {
            uiHandler2.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupVolumeControl();
                }
            }, 500);
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Set as the message callback in connectByIntent; unlike onMessage it does not refresh
     * deviceData.
     */
    private MilinkActivity.MessageCallback messageCallback = new MilinkActivity.MessageCallback() {

        @Override
        public void onMessage(String address) {
            Log.i("mouse", "onAirkanConnectedDeviceChanged");
            if (!MilinkActivity.sRemoteSelected) {
                ((MiboxTouchpadView)getController()).attachMouse(MiTVRCActivity.this);
                setupVolumeControl();
            }
        }

    };

    /**
     * Refreshes deviceData when an address arrives, then, outside remote mode, re-attaches the
     * mouse and re-reads the volume.
     */
    @Override
    public void onMessage(String address) {
        Log.i("mouse", "onAirkanConnectedDeviceChanged");
        if (address != null) {
            if (getSelectedDevice() != null) {
                deviceData = getSelectedDevice();
            }
        }
        if (!MilinkActivity.sRemoteSelected) {
            ((MiboxTouchpadView)getController()).attachMouse(this);
            setupVolumeControl();
        }
    }

    /**
     * Once the remote is ready, voice input is configured, and the device's Bluetooth address may
     * be fetched.
     */
    @Override
    protected void onRemoteReady() {
        super.onRemoteReady();
        setupVoiceButton();

        // The Bluetooth fetch runs only when the session code is at least 32, the device has a
        // MAC, and no binder name is stored yet for that MAC.
        if (AssistantDelegate.getExistingInstance().getSessionCode() >= 32) {
            ParcelDeviceData device = getSelectedDevice();
            if (device != null && device.mac != null) {
                final String mac = device.mac;
                String name = getDeviceManager().loadBinderName(mac);
                if (name == null) {
                    AssistantDelegate.getExistingInstance().getUdtManager().getSocialRequest()
                            .getBluetoothMac()
                            .respond(
                                    AssistantDelegate.getExistingInstance()
                                            .getUdtManager().getRemoteTarget(),
                                    new Callback2() {
                                        @Override
                                        public void onFailure(int code, String msg) {
                                        }
                                        // The reply is JSON, and its bluetooth_mac value is saved
                                        // as the binder name under the TV's MAC. Failures and
                                        // parse errors are ignored, apart from printing the trace.
                                        @Override
                                        public void onSuccess(String msg, byte[] extraUnused) {
                                            try {
                                                JSONObject obj = new JSONObject(msg);
                                                String binderMac = obj
                                                        .getString("bluetooth_mac");
                                                getDeviceManager().saveBinderName(mac, binderMac);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                            });
                }
            }
        }
    }

    /**
     * Sets a status listener and then starts the first fetch. Each status shows on the UI thread
     * and schedules another fetch 30 seconds later, so polling repeats until remote mode ends or
     * onPause clears binderQueried.
     */
    private void queryRemoteStatus() {
        RemoteAccessProvider.getInstance().setStatusListener(new RemoteAccessUtils.StatusListener() {

            @Override
            public void onStatus(final String str) {
                // Stored in the static field so that onResume can show the last status at once.
                MilinkActivity.sRemoteStatus = str;
                uiHandler2.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((MiboxTouchpadView)getController()).setTipsText(str);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                });


                // query again after 30 seconds while still in remote mode
                uiHandler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // These checks run when the 30 seconds are up, not when the fetch is
                            // scheduled, so leaving the screen or remote mode in the meantime
                            // stops the loop.
                            if ((!MilinkActivity.sRemoteSelected) || !binderQueried) {
                                return;
                            }
                            Log.i(getClass().getName(), "remote query in assistant RC");
                            RemoteAccessProvider.getInstance().fetchRemoteStatus(MiTVRCActivity.this,
                                    RcSettings.deviceKey(MilinkActivity.sRemoteDevice));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 30 * 1000);
            }
        });
        // The first fetch; the listener has to be set before it, so that this status is caught.
        RemoteAccessProvider.getInstance().fetchRemoteStatus(this,
                RcSettings.deviceKey(MilinkActivity.sRemoteDevice));
    }

    /**
     * Does nothing without a selected device. Each call builds a new VolumeController, asks it for
     * the volume, and rebinds the seek bar to that controller, so the newest controller handles
     * any drag.
     */
    private void setupVolumeControl() {
        if (getSelectedDevice() != null) {
            ParcelDeviceData device = getSelectedDevice();
            final VolumeController volumeController = new VolumeController(this, device.address,device.mac,
                    new VolumeController.VolumeListener() {
                        @Override
                        public void onVolume(int current, int max) {
                            rcView.getVolumeLayout().setVisibility(View.VISIBLE);
                            SeekBar volumeSeekBar = rcView.getVolumeSeekBar();
                            // setMax comes before setProgress because SeekBar clamps the progress
                            // to its max; for example, volume 12 of 15 would be cut to the old max
                            // if that were 10.
                            volumeSeekBar.setMax(max);
                            volumeSeekBar.setProgress(current);
                        }
                    });
            volumeController.queryVolume();
            SeekBar volumeSeekBar = rcView.getVolumeSeekBar();
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    AssistantStatistics.getInstance(getBaseContext()).reportVolume("");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags send a volume, so the setProgress call from onVolume is not
                    // sent back to the TV.
                    if (fromUser) {
                        Log.d("", "SetVolume " + progress);
                        volumeController.setVolume(progress);
                    }
                }
            });
        }
    }

    private void setupVoiceButton() {
        ParcelDeviceData device = getSelectedDevice();
        // The button is shown when vc is 1 or when VoiceManager.isErrorCode accepts the device
        // code; in any other case, including no device, it is hidden.
        if (device != null && (device.vc == 1
                || VoiceManager.isErrorCode(device.deviceCode))) {
            voiceButton.setVisibility(View.VISIBLE);
            // The recorder is reused across calls, but it is initialised again with the current
            // device address each time.
            if (voiceRecorder == null) {
                voiceRecorder = new VoiceManager(this);
            }
            voiceRecorder.init(getBaseContext(), device.address);
        } else {
            voiceButton.setVisibility(View.GONE);
        }
        // Pressing starts speech capture and releasing stops it; the touch listener does this, not
        // the click listener.
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        Log.i("", "mListenButton onTouch, MotionEvent.ACTION_DOWN");
                        Toast.makeText(getBaseContext(), "开始录制语音", 0).show();
                        if (voiceRecorder != null) {
                            voiceRecorder.startSpeech();
                        }
                        AssistantStatistics.getInstance(getBaseContext()).reportClickExtra("Voice", "");
                        break;
                    }
                    // After release, the button stays disabled for one second while recognition
                    // runs; if uiHandler2 were null it would not be re-enabled.
                    case MotionEvent.ACTION_UP: {
                        Log.i("", "mListenButton onTouch, MotionEvent.ACTION_UP");
                        if (voiceRecorder != null) {
                            voiceRecorder.stopSpeech();
                        }
                        voiceButton.setEnabled(false);
                        Toast.makeText(getBaseContext(), "正在进行语音识别", 0).show();
                        if (uiHandler2 != null) {
                            uiHandler2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    voiceButton.setEnabled(true);
                                }
                            }, 1000);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Returns false, so the event is not consumed and the view's default touch
                // handling still runs.
                return false;
            }
        });
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Built once and reused for every capture in continuous mode.
     */
    private PopupWindow screenshotPopup = null;
    /**
     * Created with the activity on its thread, so the popup and toast work posted to it runs
     * there.
     */
    private Handler mainHandler = new Handler();
    /**
     * Returns at once if the popup already exists. Otherwise it inflates the popup and makes a tap
     * on its content open the picture viewer.
     */
    private void setupScreenshotPopup() {
        Log.i("", "setupPopup");
        if (screenshotPopup != null) {
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_tvscreenshot_info, null);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("", "contentView on Click Listener");
                AssistantStatistics.getInstance(getBaseContext()).reportScreenShotShow("NewPost", "MiBoxRCActivity");
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), ScreenShotPictureActivity.class);
                // Reads screenshotPath when the popup is tapped, so the viewer opens the latest
                // capture and not the one that first created the popup.
                intent.putExtra("path", screenshotPath);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                if (screenshotPopup != null && screenshotPopup.isShowing())
                    screenshotPopup.dismiss();
            }
        });
        // A focusable popup the full width of the screen, with its height taken from a dimension
        // resource.
        screenshotPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.margin_200), true);
        ColorDrawable dw = new ColorDrawable(0xf25b6274);
        screenshotPopup.setBackgroundDrawable(dw);
    }

    /**
     * Needs setupScreenshotPopup to have run, since it reads screenshotPopup without a null check.
     */
    private void showClockOnPopup() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Time t = new Time();
                t.setToNow();
                int minute = t.minute;
                int hour = t.hour;
                TextView tvTime = ((TextView)((screenshotPopup.getContentView())
                        .findViewById(R.id.title_time_text)));
                String dayTime = "";
                // Converts to a 12-hour display: 13:05 becomes "1:05", 12:07 stays "12:07" and
                // 0:30 shows as "0:30"; minutes under 10 get a leading zero.
                if (hour > 12) {
                    dayTime = "";
                    hour = hour - 12;
                }
                tvTime.setText(dayTime + hour + ":" + (minute < 10 ? "0"+ minute : minute));

                // The popup is shown only if the activity is not finishing, because it needs the
                // window's decor view as its anchor.
                if (!isFinishing()) {
                    screenshotPopup.showAtLocation(
                            getWindow().getDecorView(), Gravity.TOP
                                    | Gravity.CENTER_HORIZONTAL, 0, 0);
                } else {
                    Log.i("", "mActivity.isFinising()");
                }
            }
        });
    }

    /**
     * Gives haptic feedback for a capture: it applies the vibration setting and then vibrates, but
     * only when a key event manager exists.
     */
    private void reportScreenshotUsage() {
        if (getKeyEventManager() != null) {
            RCKeyEventManager manager = getKeyEventManager();
            manager.setVibrateEnabled(RcSettings.isVibratorEnabled(this));
            manager.vibrate();
        }
    }
    private PlayingMediaTracker mediaTracker;
    /**
     * Keeps mediaId and mediaCi in step with the TV in two ways: a one-time share-info request,
     * and TV status events from the registered poster listener.
     */
    private class PlayingMediaTracker {
        /**
         * Makes registering and unregistering idempotent, so the listener is never added twice or
         * removed when it was not added.
         */
        private boolean registered = false;
        /**
         * Handles the share-info reply. It pulls out the object stored under OnlineMediaInfo's
         * simple class name and sets both ids when its media id is zero or more; otherwise it
         * clears both.
         */
        private UDTClientManagerImpl.UDTCallBack udtCallback = new UDTClientManagerImpl.UDTCallBack(){
            @Override
            public void onFailed(JSONObject param, String msg) {
                Log.i("", "getPlayingVideoInfo onFailed,msg :" + msg);
            }

            @Override
            public void onProgressUpdate(int code, int progress) {
            }

            @Override
            public void onSuccess(JSONObject param, byte[] extraUnused) {
                Log.i("", "onSuccess,mediaid info data: " + param);
                JSONObject obj = null;
                // A null reply or a missing key leaves obj null, and OnlineMediaInfo.parse is
                // still called with it.
                if (param != null) {
                    try {
                        String key = OnlineMediaInfo.class.getSimpleName();
                        obj = param.getJSONObject(key);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("", "parse mediaid failed");
                    }
                }
                OnlineMediaInfo info = OnlineMediaInfo.parse(obj);
                if (info != null) {
                    // Success returns early, so only failures reach the lines below that clear
                    // both fields.
                    if (info.getMediaId() >= 0) {
                        mediaId = String.valueOf(info.getMediaId());
                        mediaCi = String.valueOf(info.getMediaCi());
                        return;
                    }
                    Log.i("", "mediaId < 0");

                } else {
                    Log.i("", "mediaInfo is null");
                }
                mediaId = null;
                mediaCi = null;
                Log.i("", "media null2 " + mediaId);
            }
        };

        public void registerPosterListener(MilinkActivity activity){
            // Registration is skipped when there is no UDT manager; unregistration relies on the
            // flag and assumes the manager is there once registration succeeded.
            if (activity.getUdtManager() != null && !registered) {
                activity.getUdtManager().getMethodInvoker()
                        .registerPosterChangeListener(posterListener);
                registered = true;
            }
        }

        public void unregisterPosterListener(MilinkActivity activity){
            if (registered) {
                activity.getUdtManager().getMethodInvoker()
                        .unRegisterPosterChangeListener(posterListener);
                registered = false;
            }
        }

        /**
         * The answer arrives later, in udtCallback.
         */
        public void requestPlayingInfo(MilinkActivity activity){
            activity.getUdtManager().getMethodInvoker().getShareInfo(udtCallback);
        }

        /**
         * Gets TV status events; poster changes are only logged.
         */
        private UDTClientListener.OnPosterChangeListener posterListener = new UDTClientListener.OnPosterChangeListener() {
            @Override
            public void OnPosterChanged(int type, JSONObject msg) {
                Log.i("", "OnPosterChanged " + msg.toString());
            }

            @Override
            public void OnTVStatusChanged(JSONObject info, int type) {
                Log.i("", "OnTVStatusChanged " + info.toString());
                String topPackageName = info.optString("topPackageName");
                String mediaInfoString = info.optString("extraInfo");
                Log.i("", "OnTVStatusChanged "+ topPackageName + " " + mediaInfoString);
                // extraInfo is parsed only when topPackageName equals the literal compared here.
                if ("".equalsIgnoreCase(topPackageName) && (mediaInfoString != null)) {
                    try {
                        JSONObject mediaInfo = new JSONObject(mediaInfoString);
                        // A missing id reads as -1, and either one missing clears both fields. For
                        // example, extraInfo {"mediaId":123,"mediaCi":4} sets mediaId to "123" and
                        // mediaCi to "4".
                        int mediaId = mediaInfo.optInt("mediaId", -1);
                        int mediaCi = mediaInfo.optInt("mediaCi", -1);
                        if (mediaId == -1 || mediaCi == -1) {
                            Log.i("", "OnTVStatusChanged "+ mediaId + " " + mediaCi);
                        } else {
                            // The locals hide the fields, so the fields are reached through
                            // MiTVRCActivity.this.
                            MiTVRCActivity.this.mediaId = String.valueOf(mediaId);
                            MiTVRCActivity.this.mediaCi = String.valueOf(mediaCi);
                            Log.i("", "media "+ MiTVRCActivity.this.mediaId);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The locals are out of scope here, so these lines clear the activity's fields.
                mediaId = null;
                mediaCi = null;
                Log.i("", "media null " + MiTVRCActivity.this.mediaId);
            }
        };

    };

// mediaId : current playing mediaid
    private String mediaId = null;
// mediaCi : current playing media ci
    private String mediaCi = null;

    /**
     * In remote mode only a toast is shown. Otherwise a selected device with an address is
     * required, and a missing one is reported as a failure.
     */
    private void onScreenshotClicked() {
        if (MilinkActivity.sRemoteSelected) {
            Toast.makeText(this,
                    "", 0).show();
        } else {
            Toast.makeText(this,
                    "", 0).show();
            if ((getSelectedDevice() == null) || (getSelectedDevice().address == null)) {
                Toast.makeText(this,
                        "", 0).show();
                AssistantStatistics.getInstance(this).reportRemoteControlResult(
                        AssistantStatistics.Result.FAIL, this.getActivityName());
                return;
            } else {
                // From API 23, writing external storage needs a runtime permission; if it is not
                // yet granted, it is requested with code 7 and the capture resumes in
                // onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT >= 23) {
                    int readPermission = getApplication().checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (readPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 7);
                    } else {
                        takeScreenshot();
                    }
                } else {
                    takeScreenshot();
                }
            }
        }
    }

    /**
     * Plays the shutter sound and vibrates, then asks ScreenshotHelper to capture the TV screen,
     * using the selected device's address.
     */
    private void takeScreenshot() {
        ScreenshotHelper.playScreenshotSound(this, R.raw.camera_click);
        reportScreenshotUsage();
        ScreenshotHelper.CaptureCallback callback = new ScreenshotHelper.CaptureCallback() {
            @Override
            public void onCaptureResult(int result, String picPath){
                Log.i("", "onTouch, result = " + result + " path = " + picPath);
                // Result 0 stores the path and either shows the reusable popup (continuous mode)
                // or opens the viewer directly; in both cases success is reported.
                if (result == 0) {
                    screenshotPath = picPath;
                    if (RcSettings.isContinuousScreenshotEnabled(MiTVRCActivity.this.getBaseContext())){
                        setupScreenshotPopup();
                        showClockOnPopup();
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(MiTVRCActivity.this.getBaseContext(),
                                ScreenShotPictureActivity.class);
                        intent.putExtra("path", picPath);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    AssistantStatistics
                        .getInstance(MiTVRCActivity.this.getBaseContext())
                        .reportRemoteControlResult(AssistantStatistics.Result.SUCC, MiTVRCActivity.this.getActivityName());
                } else if (result == 10001) {
                     // Result 10001 and any other non-zero result each post a toast and a failure
                     // report to mainHandler.
                     mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MiTVRCActivity.this.getBaseContext(),
                                "", 0).show();
                            AssistantStatistics
                                .getInstance(MiTVRCActivity.this.getBaseContext())
                                .reportRemoteControlResult(AssistantStatistics.Result.FAIL,MiTVRCActivity.this.getActivityName());
                        }
                     });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MiTVRCActivity.this.getBaseContext(),
                                    "", 0).show();
                            AssistantStatistics
                                .getInstance(MiTVRCActivity.this.getBaseContext())
                                .reportRemoteControlResult(AssistantStatistics.Result.FAIL,MiTVRCActivity.this.getActivityName());
                        }
                    });
                }
            }
        };
        // Needs a selected device with an address, which onScreenshotClicked checked before the
        // permission request.
        ScreenshotHelper.captureTvScreen(this, getSelectedDevice().address,
                getSelectedDevice(), callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        Log.d("", "onRequestPermissionsResult code = " + requestCode);
        if (requestCode == 7) {
            // The capture runs only when the first returned permission is storage write and it was
            // granted; an empty result, as when the request is cancelled, shows the long toast
            // instead.
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0]
                    .equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeScreenshot();
            } else {
                Toast.makeText(this,"无法获取相册数据", Toast.LENGTH_LONG).show();
            }
        }
    }
}
