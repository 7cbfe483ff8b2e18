/*
 * Shows a touchpad remote controller that can appear over the lock screen and adds a power-on flow
 * for the connected TV. The menu button doubles as a power button: a background thread checks
 * whether the device address answers, then either sends the power key and polls until the device
 * drops, or starts Wake-on-LAN. The handler, the powerState field and the first tips view are
 * shared between that thread, the Wake-on-LAN callbacks and showPowerState, which drives the
 * status text. When a remote device is selected, onResume starts a status fetch that re-arms
 * itself every 30 seconds until onPause clears queryStarted.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.assistantcommon.WolManager;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.MiboxBaseRCActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.input.KeyActionHandler;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.NoConnectedDevicePopup;
import com.xiaomi.mitv.phone.tvassistant.ui.rc.TouchpadMiBoxView;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;

public class KeyGuardRCActivity extends MiboxBaseRCActivity {

    /**
     * Created in onCreate and bound to the main thread; it runs the "powering on" tick animation,
     * the return to the idle hint, and every UI update posted from the power thread and the status
     * listener.
     */
    private Handler handler = null;
    /**
     * Set in onResume when the remote status query starts and cleared in onPause; the delayed
     * re-fetch in sendLongPressHome only runs while this is true.
     */
    private boolean queryStarted = false;
    private WolManager wolManager = new WolManager();

    /**
     * Device to power on or wake; filled from onMessage when a device connects, or from the
     * selected device at click time, so it can outlive the connection.
     */
    private ParcelDeviceData lastDeviceData;

    private TouchpadMiBoxView mRcPanel;

    /**
     * Current status shown by showPowerState: 0 idle hint, 1 powering on (animating), 2 success, 3
     * Wake-on-LAN failure, 4 ask for the physical power key.
     */
    private int powerState = 0;
    /**
     * Message codes for the handler: a tick redraws the powering-on dots, and the done message
     * returns the panel to state 0.
     */
    private int tickMessageWhat = 10;
    private int powerOnDoneWhat = 20;

    @Override
    public KeyActionHandler createController() {
        // The panel is kept in mRcPanel because the tips views, the menu button and the slide
        // group are all read from it later.
        mRcPanel = TouchpadMiBoxView.create(this);
        return mRcPanel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The lock-screen flags are added before super.onCreate, so the window is configured
        // before the base class sets up its content.
        if (RcSettings.isKeyguardRcEnabled(this)) {
            // Make sure this activity can show on lock screen
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        super.onCreate(savedInstanceState);

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each tick redraws only while powerState is 1; once showPowerState sets another
                // state, the next tick sends nothing and the loop stops.
                if (msg.what == tickMessageWhat) {
                    if (powerState == 1) {
                        int i = msg.arg1;
                        StringBuilder sb = new StringBuilder();
                        // arg1 is i + 1 dots followed by 3 - i spaces, so the suffix stays four
                        // characters wide: i=0 gives one dot and three spaces, i=1 gives two dots
                        // and two spaces.
                        for (int j = 0; j <= i; j++)
                            sb.append(".");
                        for (int k = i; k < 3; k++)
                            sb.append(" ");
                        mRcPanel.getFirstTipsView().setText("正在开机，请稍后" + sb.toString());
                        Message message = Message.obtain();
                        message.what = tickMessageWhat;
                        // arg1 alternates 0, 1, 0, ... because of the modulo 2, with a new frame
                        // every 200 ms.
                        message.arg1 = (i + 1) % 2;
                        handler.sendMessageDelayed(message, 200);
                    }
                } else if (msg.what == powerOnDoneWhat) {
                    showPowerState(0);
                }
            }
        };

        // Opened in landscape with projection enabled, the projection screen is started with the
        // connected MAC; unlike onConfigurationChanged, this activity stays alive underneath.
        if (RcSettings.isProjectEnabled(this)
                && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            Intent devIntent = new Intent(KeyGuardRCActivity.this, RCProjectActivity.class);
            devIntent.putExtra("mac", getConnectedMac());
            startActivity(devIntent);
        }

        getPosterLoader().setMaskColor(getResources().getColor(R.color.white_40_percent));
        getPosterLoader().setPosterEnabled(false);

        // Swiping right on the slide-to-unlock group closes the remote: a move more than 150 px to
        // the right of the ACTION_DOWN x position calls finish, for example down at 40 and move to
        // 200.
        View slideGroup = mRcPanel.getRootView().findViewById(R.id.keyguard_rc_slide_unlock_group);
        slideGroup.setOnTouchListener(new View.OnTouchListener() {

            float mStart;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mStart = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getX() - mStart > 150) {
                            finish();
                        }
                        break;
                    default:
                        Log.i("LOG", "Not supported motion event");
                }
                // Every event is consumed so that the group keeps receiving the move events the
                // swipe check needs.
                return true;
            }
        });

        bindControlButtons();
    }

    /**
     * Enables or disables the menu, direction and number pad views together; any exception from
     * the panel getters is logged and swallowed.
     */
    private void setPowerButtonsEnabled(boolean enabled) {
        try {
            mRcPanel.getMenuView().setEnabled(enabled);
            mRcPanel.getDirectionView().setEnabled(enabled);
            mRcPanel.getNumberPadView().setEnabled(enabled);
        } catch (Exception e) {
            Log.w("KeyGuardRCActivity", "exception: " + e.toString());
        }
    }

    /**
     * With state 0, both tips are shown with the gesture hint. Any other state hides the second
     * tip and recolors the first. State 1 starts the tick loop at frame 0. State 2 schedules the
     * done message after 2000 ms, which returns the panel to state 0. States 3 and 4 only set
     * text. Values above 4 only hide and recolor.
     */
    private void showPowerState(int paramInt) {
        powerState = paramInt;
        TextView localTextView1 = mRcPanel.getFirstTipsView();
        TextView localTextView2 = mRcPanel.getSecondTipsView();
        if (paramInt == 0) {
            localTextView1.setVisibility(View.VISIBLE);
            localTextView2.setVisibility(View.VISIBLE);
            localTextView1.setText(R.string.gesture_pad_orietaion_tips);
            localTextView1.setTextColor(getResources().getColor(R.color.white_40_percent));
        } else {
            localTextView2.setVisibility(View.INVISIBLE);
            localTextView1.setTextColor(this.getResources().getColor(R.color.bottom_bar_subtitle_color));
            if (paramInt == 1) {
                Message localMessage = Message.obtain();
                localMessage.what = tickMessageWhat;
                localMessage.arg1 = 0;
                handler.sendMessage(localMessage);
            } else if (paramInt == 2) {
                localTextView1.setText("开机成功");
                handler.sendEmptyMessageDelayed(powerOnDoneWhat, 2000);
            } else if (paramInt == 3) {
                localTextView1.setText("开机失败，请检查设备电源和网络是否正常");
            } else if (paramInt == 4) {
                localTextView1.setText("请用电源键开机");
            }
        }
    }

    private void bindControlButtons() {
        // The menu button acts as power. With no selected device, or one that
        // NoConnectedDevicePopup lists, it runs the reachability and Wake-on-LAN flow on a new
        // thread; otherwise it just sends the power key.
        getController().getMenuView().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (getSelectedDevice() == null
                                || NoConnectedDevicePopup.isListable(getSelectedDevice())) {
                            // Wake on LAN, or power key when the device is still reachable
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The color change is posted to the handler because this code
                                    // runs on the background thread.
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            mRcPanel.getFirstTipsView().setTextColor(
                                                    getResources().getColor(R.color.white_40_percent));
                                        }
                                    });
                                    Log.i("KeyGuardRCActivity", "mLastConnectedParcelDeviceData : "
                                            + lastDeviceData + " connected parcel data: " + getSelectedDevice());
                                    // lastDeviceData takes priority over the current selection;
                                    // the selection is used only when nothing was remembered, and
                                    // with neither present the click does nothing.
                                    if (lastDeviceData == null) {
                                        lastDeviceData = getSelectedDevice();
                                    }

                                    if (lastDeviceData == null) {
                                        return;
                                    }
                                    boolean isAlive = wolManager.isServerConnectable(lastDeviceData.address);
                                    Log.i("KeyGuardRCActivity", "isAlive: " + isAlive);
                                    // The device still answers, so it is assumed to be on or in
                                    // standby, and only the power key is sent.
                                    if (isAlive) {
                                        Log.i("KeyGuardRCActivity", "alive, send power key only");
                                        getController().pressKey(KeyEvent.KEYCODE_POWER);
                                        boolean isAliveAfterPower = false;
                                        // Polls the address up to 15 times, 200 ms apart (about 3
                                        // seconds), and stops as soon as it no longer answers.
                                        for (int i = 15; i > 0; i--) {
                                            isAliveAfterPower = wolManager
                                                    .isServerConnectable(lastDeviceData.address);
                                            Log.e("KeyGuardRCActivity", "isAliveAfterPower: "
                                                    + isAliveAfterPower);
                                            if (!isAliveAfterPower) {
                                                break;
                                            }
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // If the device went unreachable within the poll window,
                                        // the power key turned it off; the controls are disabled
                                        // and state 4 asks the user to switch it on with the
                                        // physical key. If it kept answering, nothing is shown.
                                        if (!isAliveAfterPower) {
                                            handler.post(new Runnable() {

                                                @Override
                                                public void run() {
                                                    setPowerButtonsEnabled(false);
                                                    showPowerState(4);
                                                }
                                            });
                                        }
                                    } else {
                                        Log.i("KeyGuardRCActivity", "NOT alive, call wakeup online");
                                        MiTVAssistantApplication.getInstance().getRemoteDevice();
                                        // The device is unreachable, so Wake-on-LAN is sent using
                                        // its address and MAC; the callbacks move the status
                                        // through states 1, 2 or 3.
                                        wolManager.wakeOnLan(lastDeviceData.address,
                                                lastDeviceData.mac, true, lastDeviceData.mac,
                                                new WolManager.WolCallback() {

                                                    @Override
                                                    public void onWakeStart() {
                                                        Log.i("KeyGuardRCActivity", "WOLManager onStart");
                                                        showPowerState(1);
                                                    }

                                                    @Override
                                                    public void onWakeFailed() {
                                                        Log.i("KeyGuardRCActivity", "WOLManager onFailed");
                                                        // Failures and successes are reported with an MD5
                                                        // hash of the MAC rather than the MAC itself.
                                                        showPowerState(3);
                                                        AssistantStatistics.getAppVersion().reportWol(
                                                                AssistantStatistics.Result.FAIL,
                                                                CryptoUtil.md5(lastDeviceData.mac));
                                                    }

                                                    @Override
                                                    public void onWakeSuccess() {
                                                        Log.i("KeyGuardRCActivity", "WOLManager onSuccess");
                                                        showPowerState(2);
                                                        // The device is marked active 2000 ms after success,
                                                        // the same delay after which the success text is
                                                        // cleared.
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                setDeviceActive(lastDeviceData.address, true);
                                                            }
                                                        }, 2000);

                                                        AssistantStatistics.getAppVersion().reportWol(
                                                                AssistantStatistics.Result.SUCC,
                                                                CryptoUtil.md5(lastDeviceData.mac));
                                                    }
                                                });
                                    }
                                }
                            }).start();
                        } else {
                            // Power key
                            getController().pressKey(KeyEvent.KEYCODE_POWER);
                        }
                    }
                });

    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing this stops any pending 30-second re-fetch from firing and lets the next
        // onResume start a fresh query.
        queryStarted = false;
    }


    @Override
    protected void connectByIntent() {
        super.connectByIntent();
        AssistantStatistics.getInstance(this).startActivityStat(
                this, "KeyGurad");
    }


    protected void onResume() {
        super.onResume();

        // The requested orientation follows the projection setting: sensor when it is enabled,
        // portrait otherwise. It is set only when it differs, which avoids an extra orientation
        // request on each resume.
        if (RcSettings.isProjectEnabled(this) && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (!RcSettings.isProjectEnabled(this)
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        boolean active = MilinkActivity.sRemoteSelected;
        // Runs once per resume cycle while a remote device is selected; the last known remote
        // status is shown at once, before the new fetch answers.
        if (!queryStarted & active) {
            Log.i("KeyGuardRCActivity", "call postQueryOnRemoteBinderInfo when RC Activity oncreated");
            ((TouchpadMiBoxView) getController())
                    .setTipsText(MilinkActivity.sRemoteStatus);
            queryStarted = true;
            sendLongPressHome();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotating to landscape with projection enabled hands over to the projection screen with
        // the connected MAC and closes this activity.
        if (RcSettings.isProjectEnabled(this)
                && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            Intent devIntent = new Intent(KeyGuardRCActivity.this, RCProjectActivity.class);
            devIntent.putExtra("mac", getConnectedMac());
            startActivity(devIntent);
            finish();
        }
    }

    public boolean isFullScreenAllowed() {
        return true;
    }

    @Override
    public boolean isAliasEnabled() {
        return true;
    }


    @Override
    public void onBackPressed() {
        finish();
        // The pending transition is overridden after finish so the remote slides down instead of
        // using the default exit animation.
        overridePendingTransition(R.anim.activity_none_exit, R.anim.popup_down_out);
    }

    @Override
    public void onMessage(String newDevice) {
        Log.i("KeyGuardRCActivity", "Connected device changed: " + newDevice);
        // A non-null message with a selected device updates lastDeviceData, so a later power-on
        // can target it after it disconnects; a null message means no device is connected and
        // closes the activity.
        if (newDevice != null) {
            if (getSelectedDevice() != null) {
                lastDeviceData = getSelectedDevice();
            }
        }
        if (newDevice == null) {
            Log.i("KeyGuardRCActivity", "No connected device, try to close keyguard rc");
            KeyGuardRCActivity.this.finish();
        }

        super.onMessage(newDevice);
    }

    /**
     * Registers a status listener on the shared RemoteAccessProvider and then fetches once. Each
     * status is stored in MilinkActivity.sRemoteStatus and shown on the panel through the handler.
     */
    private void sendLongPressHome() {
        RemoteAccessProvider.getInstance().setStatusListener(
                new RemoteAccessUtils.StatusListener() {
                    @Override
                    public void onStatus(final String status) {
                        MilinkActivity.sRemoteStatus = status;
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                ((TouchpadMiBoxView) getController())
                                        .setTipsText(status);
                            }
                        });

                        // Each received status schedules another fetch 30 seconds later. That
                        // fetch runs only if a remote is still selected and queryStarted is still
                        // true, so the polling chain ends after onPause.
                        if (queryStarted) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (MilinkActivity.sRemoteSelected
                                            && queryStarted) {
                                        Log.i(getClass()
                                                .getName(),
                                                "remote query in keyguardRC");
                                        RemoteAccessProvider
                                                .getInstance()
                                                .fetchRemoteStatus(
                                                        KeyGuardRCActivity.this,
                                                        RcSettings.deviceKey(MilinkActivity.sRemoteDevice));
                                    }

                                }
                            }, 30000);
                        }
                    }
                });
        RemoteAccessProvider.getInstance().fetchRemoteStatus(this,
                RcSettings.deviceKey(MilinkActivity.sRemoteDevice));

    }
}
