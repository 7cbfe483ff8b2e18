/*
 * Drives a phone remote-control screen for a TV box, with a collapsible poster banner above the
 * controls. onCreate binds the button handlers and the connection callbacks. connectByIntent then
 * picks one of two paths: remotecall 1 takes the remote path, where status is polled through
 * RemoteAccessProvider, while other values connect locally by MAC. onResume loads the banner and
 * restores the tips line. A shared powerState and one Handler drive that tips line through hint,
 * loading, done, failed and no-wakeup as a power or wake-on-LAN attempt proceeds. The
 * remoteCallHandled flag is set when a remote query starts and cleared in onPause, so the query
 * starts once per resume.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.xiaomi.mitv.assistantcommon.WolManager;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MiboxBaseRCActivity;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.input.KeyActionHandler;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.remotecontroller.ui.BannerPagerViewRemoteControl;
import com.xiaomi.mitv.phone.remotecontroller.ui.BannerPagerViewVideo;
import com.xiaomi.mitv.phone.remotecontroller.ui.devicedata.DeviceStatus;
import com.xiaomi.mitv.phone.remotecontroller.voice.VoiceManager;
import com.xiaomi.mitv.phone.tvassistant.device.VolumeController;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.CommonDialog;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.NoConnectedDevicePopup;
import com.xiaomi.mitv.phone.tvassistant.ui.rc.TouchpadMiBoxUI;
import com.xiaomi.mitv.phone.tvassistant.util.AppHelper;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.phone.tvassistant.util.BannerNavigator;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppBase;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfos;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Many methods here cast getController() to TouchpadMiBoxUI, which matches the type that
 * createController builds.
 */
public class MiboxRCWithPosterBannerActivity extends MiboxBaseRCActivity {
  private static final String TAG = "MiboxRCWithPosterBannerActivity";

  /**
   * Device used for power and wake-on-LAN. The first power tap fills it from getSelectedDevice()
   * if it is still null, and it is then kept, so later taps reuse it even if the selection
   * changes.
   */
  private ParcelDeviceData lastDevice;
  private View listenButton;
  private BannerPagerViewVideo banner;
  private VoiceManager voiceManager;
  private TouchpadMiBoxUI ui;

  /**
   * Handler created in onCreate. It runs the dots animation and the delayed return to the hint,
   * and it receives view work posted from the power thread and from the remote status listener.
   */
  private Handler handler = null;
  /**
   * The launching intent's src extra, never null after onCreate. It is used for the start
   * statistic and to pick the exit animation in onBackPressed.
   */
  private String src = "";
  /**
   * True once a remote status query has started for this resume. onPause clears it, which also
   * stops the 30-second re-fetch chain in queryRemoteInfo.
   */
  private boolean remoteCallHandled = false;

  @Override
  public KeyActionHandler createController() {
    // Keeps the created touchpad UI in ui, so methods here reach its views without casting.
    ui = TouchpadMiBoxUI.create(this);
    return ui;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Handles two power messages. MSG_POWER_DOTS redraws the loading text and reschedules itself
    // every 200 ms while powerState stays loading. MSG_POWER_DONE returns the tips to the hint.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {

        if (msg.what == MSG_POWER_DOTS) {
          // Leaving the loading state ends the animation, because the next frame is queued only
          // inside this branch.
          if (powerState == STATE_POWER_LOADING) {
            int count = msg.arg1;
            StringBuilder msgs = new StringBuilder();
            // arg1 alternates between 0 and 1. Count 0 gives one dot and three spaces, and count 1
            // gives two dots and two spaces, so the suffix keeps a width of four characters.
            for (int i = 0; i <= count; i++) {
              msgs.append(".");
            }
            for (int i = count; i < 3; i++) {
              msgs.append(" ");
            }
            ui.getFirstTipsTextView().setText("正在开机，请稍后" + msgs.toString());
            msg = Message.obtain();
            msg.what = MSG_POWER_DOTS;
            // (count + 1) % 2 flips 0 to 1 and 1 to 0.
            msg.arg1 = (count + 1) % 2;
            handler.sendMessageDelayed(msg, 200);
          }
        } else if (msg.what == MSG_POWER_DONE) {
          setPowerState(STATE_POWER_HINT);
        }
      }
    };
    // With projection enabled and the screen already landscape, the projection activity starts
    // with the connected MAC. Unlike onConfigurationChanged, this path does not finish the current
    // activity.
    if (RcSettings.isProjectEnabled(this)
            && this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
      Intent projectionIntent = new Intent(this, RCProjectActivity.class);
      projectionIntent.putExtra("mac", getConnectedMac());
      startActivity(projectionIntent);
    }

    // Gives the posters a 40 percent white mask and switches poster display off for this screen.
    getPosterLoader().setMaskColor(this.getResources().getColor(R.color.white_40_percent));
    getPosterLoader().setPosterEnabled(false);

    AssistantStatistics statistics = AssistantStatistics.getAppVersion();
    Intent intent = getIntent();
    if (intent != null) {
      // Reads the extra twice. A missing src extra leaves src as the empty string.
      src = intent.getStringExtra("src") == null ? "" : intent.getStringExtra("src");
    }
    statistics.reportStart(src, "RC", null);
    bindControlButtons();

    // Connection progress shows in the playing title. An update shows the connecting text, status
    // 0 shows the device name, and null device data shows a failure text. Any other status leaves
    // the title as it was.
    setDeviceUpdateCallback(
            new AirkanClient.DeviceUpdateCallback() {

              @Override
              public void onDeviceUpdate(final ParcelDeviceData deviceData) {
                Log.e(TAG, "onConnectStart: " + deviceData);
                ui.getPlayingTitle().setText("正在连接");
              }

              @Override
              public void onDeviceStatusChanged(
                      ParcelDeviceData deviceData, int status, int errno, boolean fromAsync) {

                Log.e(TAG, "onConnectEnd: " + deviceData);
                if (deviceData == null) {
                  ui.getPlayingTitle().setText("连接失败");
                } else {
                  if (status == 0) {
                    if (deviceData != null) {
                      ui.getPlayingTitle().setText(deviceData.name);
                    }
                  }
                }
              }
            });
    intent.getStringExtra("prompt");
  }

  /**
   * Enables or greys out the number pad, volume and direction views, then recolors the menu and
   * home labels. Any exception is logged and swallowed, so the steps after the failing one are
   * skipped.
   */
  private void setControlsEnabled(boolean enabled) {
    try {
      ui.getNumberPadView().setEnabled(enabled);
      ui.getVolumeView().setEnabled(enabled);
      ui.getDirectionView().setEnabled(enabled);

      int enabledColor = getResources().getColor(R.color.global_text_6);
      int disabledColor = getResources().getColor(R.color.cccccc);
      ui.getMenuTextView().setTextColor(enabled ? enabledColor : disabledColor);
      ui.getHomeTextView().setTextColor(enabled ? enabledColor : disabledColor);
    } catch (Exception e) {
      Log.w(TAG, "exception: " + e.toString());
    }
  }

  /**
   * Records the new state before any view checks, so the handler sees it even when the tips views
   * are absent. Only the hint state shows the second tips line.
   */
  private void setPowerState(int newState) {
    powerState = newState;
    if (ui == null) return;
    TextView firstTips = ui.getFirstTipsTextView();
    TextView secTips = ui.getSecondTipsTextView();
    if (firstTips == null || secTips == null) return;
    if (newState == STATE_POWER_HINT) {
      firstTips.setVisibility(View.VISIBLE);
      secTips.setVisibility(View.VISIBLE);
      // The hint text follows the mouse setting as it is read at call time.
      if (RcSettings.isMouseEnabled(MiboxRCWithPosterBannerActivity.this)) {
        firstTips.setText(R.string.mouse_hint);
      } else {
        firstTips.setText(R.string.gesture_pad_orietaion_tips);
      }
      firstTips.setTextColor(getResources().getColor(R.color.bebebe));
    } else {
      secTips.setVisibility(View.INVISIBLE);
      firstTips.setTextColor(getResources().getColor(R.color.bottom_bar_subtitle_color));
      if (newState == STATE_POWER_LOADING) {
        // Starts the dots loop with count 0. The handler queues each later frame itself.
        Message loadingMsg = Message.obtain();
        loadingMsg.what = MSG_POWER_DOTS;
        loadingMsg.arg1 = 0;
        handler.sendMessage(loadingMsg);
      } else if (newState == STATE_POWER_DONE) {
        firstTips.setText("开机成功");
        // Success shows for two seconds, then MSG_POWER_DONE brings back the hint.
        handler.sendEmptyMessageDelayed(MSG_POWER_DONE, 2000);
      } else if (newState == STATE_POWER_FAILED) {
        firstTips.setText("开机失败，请检查设备电源和网络是否正常");
      } else if (newState == STATE_POWER_NO_WAKEUP) {
        firstTips.setText("请用电源键开机");
      }
    }
  }

  /**
   * Handles the reachability checks and wake-on-LAN requests for the power path.
   */
  private WolManager wolManager = new WolManager();

  /**
   * Values of powerState. setPowerState maps each one to the tips text and colors.
   */
  private static final int STATE_POWER_HINT = 0;
  private static final int STATE_POWER_LOADING = 1;
  private static final int STATE_POWER_DONE = 2;
  private static final int STATE_POWER_FAILED = 3;
  private static final int STATE_POWER_NO_WAKEUP = 4;
  private int powerState = STATE_POWER_HINT;

  /**
   * Message codes for handler. They are instance fields rather than constants, compared with == in
   * handleMessage.
   */
  private int MSG_POWER_DOTS = 10;
  private int MSG_POWER_DONE = 20;

  /**
   * The controller's menu view carries the power logic, and its power view opens search. Both
   * listeners are set once, from onCreate.
   */
  private void bindControlButtons() {
    // listenButton is the controller's input view. setupVoiceButton decides later whether it
    // shows.
    listenButton = getController().getInputView();
    getController()
            .getMenuView()
            .setOnClickListener(
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        // Two cases take the new-thread path of reachability checks and
                        // wake-on-LAN: no selected device, or a device that NoConnectedDevicePopup
                        // treats as listable. Otherwise a single power key is sent.
                        if (getSelectedDevice() == null
                                || NoConnectedDevicePopup.isListable(getSelectedDevice())) {
                          // The network probes and the polling sleeps run on this thread. View
                          // changes go back through handler.post.
                          new Thread(
                                          new Runnable() {
                                            @Override
                                            public void run() {

                                              handler.post(
                                                      new Runnable() {
                                                        @Override
                                                        public void run() {
                                                          // Restores the hint color on the tips line, skipping
                                                          // the change if the UI or its tips view is gone.
                                                          if (ui == null
                                                                  || ui.getFirstTipsTextView()
                                                                          == null) return;
                                                          ui.getFirstTipsTextView()
                                                                  .setTextColor(
                                                                          getResources()
                                                                                  .getColor(
                                                                                          R.color
                                                                                                  .bebebe));
                                                        }
                                                      });

                                              Log.i(
                                                      TAG,
                                                      "mLastConnectedParcelDeviceData : "
                                                              + lastDevice
                                                              + " connected parcel data: "
                                                              + getSelectedDevice());
                                              // Falls back to the selected device only when
                                              // nothing was cached. If both are null, the tap does
                                              // nothing beyond the color change.
                                              if (lastDevice == null) {
                                                lastDevice = getSelectedDevice();
                                              }

                                              if (lastDevice != null) {
                                                // A reachable address means the box is on, so power
                                                // is sent as a key press. Otherwise the box is woken
                                                // over the network.
                                                boolean isAlive =
                                                        wolManager.isServerConnectable(
                                                                lastDevice.address);
                                                Log.i(TAG, "isAlive: " + isAlive);
                                                if (isAlive) {
                                                  Log.i(TAG, "alive, send power key only");
                                                  getController().pressKey(KeyEvent.KEYCODE_POWER);
                                                  boolean isAliveAfterPower = false;
                                                  // Polls up to 15 times, 200 ms apart (about 3
                                                  // seconds), and stops at the first unreachable
                                                  // result. If the device stays reachable for all 15
                                                  // checks, nothing further happens.
                                                  int count = 15;
                                                  while (count-- > 0) {
                                                    isAliveAfterPower =
                                                            wolManager.isServerConnectable(
                                                                    lastDevice.address);
                                                    Log.e(
                                                            TAG,
                                                            "isAliveAfterPower: "
                                                                    + isAliveAfterPower);
                                                    if (!isAliveAfterPower) {
                                                      break;
                                                    }
                                                    try {
                                                      Thread.sleep(200);
                                                    } catch (InterruptedException e1) {
                                                      e1.printStackTrace();
                                                    }
                                                  }
                                                  // Once the device stops answering, the controls are
                                                  // greyed and the tips switch to the no-wakeup text
                                                  // on the UI thread.
                                                  if (!isAliveAfterPower) {

                                                    handler.post(
                                                            new Runnable() {
                                                              @Override
                                                              public void run() {
                                                                setControlsEnabled(false);
                                                                setPowerState(STATE_POWER_NO_WAKEUP);
                                                              }
                                                            });
                                                  }

                                                } else {
                                                  Log.i(
                                                          TAG,
                                                          "NOT alive, call wakeup online");

                                                  MiTVAssistantApplication.getInstance()
                                                          .getRemoteDevice();
                                                  // Wake callbacks move powerState through loading,
                                                  // then to done or failed. Each outcome is reported
                                                  // with an MD5 hash of the device MAC.
                                                  wolManager.wakeOnLan(
                                                          lastDevice.address,
                                                          lastDevice.usingMac,
                                                          true,
                                                          lastDevice.rid,
                                                          new WolManager.WolCallback() {
                                                            @Override
                                                            public void onWakeStart() {
                                                              Log.i(TAG, "WOLManager onStart");
                                                              setPowerState(STATE_POWER_LOADING);
                                                            }

                                                            @Override
                                                            public void onWakeFailed() {
                                                              Log.i(TAG, "WOLManager onFailed");
                                                              setPowerState(STATE_POWER_FAILED);
                                                              AssistantStatistics.getAppVersion()
                                                                      .reportWol(
                                                                              AssistantStatistics
                                                                                      .Result.FAIL,
                                                                              CryptoUtil.md5(
                                                                                      lastDevice.mac));
                                                            }

                                                            @Override
                                                            public void onWakeSuccess() {
                                                              Log.i(TAG, "WOLManager onSuccess");
                                                              // Reconnects to the cached device two seconds after
                                                              // a successful wake. Controls are re-enabled and
                                                              // success shows right away.
                                                              handler.postDelayed(
                                                                      new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                          connectByDevice(lastDevice);
                                                                        }
                                                                      },
                                                                      2000);
                                                              setControlsEnabled(true);
                                                              setPowerState(STATE_POWER_DONE);
                                                              AssistantStatistics.getAppVersion()
                                                                      .reportWol(
                                                                              AssistantStatistics
                                                                                      .Result.SUCC,
                                                                              CryptoUtil.md5(
                                                                                      lastDevice.mac));
                                                            }
                                                          });
                                                }
                                              }
                                            }
                                          })
                                  .start();

                        } else {
                          // A selected device that is not listable gets the power key directly,
                          // with no power state change.
                          getController().pressKey(KeyEvent.KEYCODE_POWER);
                        }
                      }
                    });

    // Despite the view's name, this click opens the search activity and records a click statistic.
    // FLAG_ACTIVITY_SINGLE_TOP reuses the search activity if it is already on top.
    getController()
            .getPowerView()
            .setOnClickListener(
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {

                        Intent searchSubmitIntent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                        searchSubmitIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(searchSubmitIntent);

                        AssistantStatistics.getInstance(
                                        MiboxRCWithPosterBannerActivity.this.getBaseContext())
                                .reportClick("BannerRCSearchBtn");
                      }
                    });
    getController().getPowerView().setVisibility(View.VISIBLE);
  }

  /**
   * Registered in connectByIntent. When the connected device changes and no remote device is
   * selected, it attaches the mousepad and builds volume control for the selected device.
   */
  private MilinkActivity.MessageCallback airkanListener =
          new MilinkActivity.MessageCallback() {
            @Override
            public void onMessage(String device) {
              Log.i("mouse", "onAirkanConnectedDeviceChanged");
              if (!MilinkActivity.sRemoteSelected) {
                TouchpadMiBoxUI touchPadUI = (TouchpadMiBoxUI) getController();
                touchPadUI.attachMousepad(MiboxRCWithPosterBannerActivity.this);
                setupVolumeControl();
              }
            }
          };

  @Override
  protected void connectByIntent() {
    super.connectByIntent();
    setMessageCallback(airkanListener);
    if (getIntent() != null) {
      int remotecall = getIntent().getIntExtra("remotecall", 3);
      String did = getIntent().getStringExtra("did");
      Log.e(TAG, "remotecall: " + remotecall + " did: " + did);
      if (remotecall == 1) {
        String mac = getIntent().getStringExtra("mac");
        {
          // Looks for a bound device whose MAC matches case-insensitively. With several matches,
          // the last one wins because the loop does not stop early.
          ParcelDeviceData mPdd = null;
          List<ParcelDeviceData> remoteDevices = new ArrayList<ParcelDeviceData>();
          getDeviceManager().queryBinders(remoteDevices);
          for (ParcelDeviceData pdd : remoteDevices) {
            if (mac != null && mac.equalsIgnoreCase(pdd.mac)) {
              mPdd = pdd;
            }
          }
          // When no bound device matched, a record is built from the intent's mac and alias. did
          // must contain a colon, and rid takes the piece after the first colon, so a did of
          // abc:42 gives rid 42.
          if (mPdd == null) {
            Log.e(TAG, "mPdd is null");
            mPdd = new ParcelDeviceData();
            mPdd.mac = mac;
            mPdd.name = getIntent().getStringExtra("alias");
            mPdd.rid = did.split(":")[1];
          } else {
            // A known device takes its rid from did when its stored rid is -1 or differs from
            // did's value.
            if (mPdd.rid.equalsIgnoreCase("-1") || !mPdd.rid.equalsIgnoreCase(did.split(":")[1])) {
              mPdd.rid = did.split(":")[1];
            }
          }
          mPdd.binderFlag = 1;
          Log.e(TAG, "received rid: " + mPdd.rid);

          // onResume and airkanListener read sRemoteSelected. sRemoteStatus starts empty until
          // queryRemoteInfo's listener fills it.
          MilinkActivity.sRemoteSelected = true;
          MilinkActivity.sRemoteDevice = mPdd;
          MilinkActivity.sRemoteStatus = "";

          // Prevents a second query start when onResume runs the same check during this resume.
          if (!remoteCallHandled) {
            remoteCallHandled = true;
            TouchpadMiBoxUI touchpadMiBoxUI =
                    (TouchpadMiBoxUI) this.getController();
            touchpadMiBoxUI.setTipsText(MilinkActivity.sRemoteStatus);
            queryRemoteInfo();
          }
        }

      } else if (remotecall == 0 || remotecall == 3) {
        // The local path clears any earlier remote selection before connecting, so onResume and
        // airkanListener take their local branches.
        MilinkActivity.sRemoteSelected = false;
        MilinkActivity.sRemoteDevice = null;
        MilinkActivity.sRemoteStatus = "";

        connectByMac(
                getIntent().getStringExtra("ip"),
                getIntent().getStringExtra("mac"),
                getIntent().getStringExtra("alias"));

        TouchpadMiBoxUI touchpadMiBoxUI =
                (TouchpadMiBoxUI) this.getController();
        touchpadMiBoxUI.attachMousepad(this);
      } else {
        Log.e(TAG, "invalide remotecall flag provided");
      }
    }
    // The page statistic and the new-search check run for every remotecall value, including
    // invalid ones.
    AssistantStatistics.getInstance(this).startActivityStat(this, "BannerRC");
    checkNewFunction();
  }

  @Override
  protected void onResume() {
    AssistantStatistics.getInstance(MiboxRCWithPosterBannerActivity.this)
            .startActivityStat(MiboxRCWithPosterBannerActivity.this, "BannerRC");
    super.onResume();

    // Orientation follows the projection setting: sensor-driven when enabled, portrait otherwise.
    // It is requested only when the current request differs.
    if (RcSettings.isProjectEnabled(this)
            && this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    } else if (!RcSettings.isProjectEnabled(this)
            && this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    boolean remoteCall = MilinkActivity.sRemoteSelected;
    // The banner is set up on the first resume only, and later resumes just reload its data. On
    // the first resume the posters also expand after one second.
    if (banner == null) {
      setupBanner();

      banner.loadBanners(
              getIdentity(),
              new BannerPagerViewVideo.DataReadyListener() {
                @Override
                public void onDataReady() {}
              });

      banner.postDelayed(
              new Runnable() {
                @Override
                public void run() {
                  ui.setPostersExpanded(true);
                }
              },
              1000);
    } else {
      banner.loadBanners(
              getIdentity(),
              new BannerPagerViewVideo.DataReadyListener() {
                @Override
                public void onDataReady() {}
              });
    }

    // Needs both a remote selection and no query yet during this resume. The single & still
    // evaluates both sides. The tips line shows the last known remote status until the new query
    // answers.
    if (!remoteCallHandled & remoteCall) {
      Log.i(TAG, "call postQueryOnRemoteBinderInfo in resume");
      TouchpadMiBoxUI touchpadMiBoxUI =
              (TouchpadMiBoxUI) this.getController();
      touchpadMiBoxUI.setTipsText(MilinkActivity.sRemoteStatus);
      remoteCallHandled = true;
      queryRemoteInfo();
    } else {
      // Mouse mode is reapplied from settings on each local resume, which picks up changes made
      // while the screen was away.
      ui.setMouseMode2(RcSettings.isMouseEnabled(MiboxRCWithPosterBannerActivity.this));
      // A running power-on animation is left alone. Any other state returns to the hint.
      if (powerState != STATE_POWER_LOADING) {
        setPowerState(STATE_POWER_HINT);
      }
    }
  }

  @Override
  protected void onPause() {
    AssistantStatistics.getAppVersion().getAccountName();
    super.onPause();
    // Clearing the flag lets the next onResume start a fresh remote query, and stops pending
    // re-fetches that check it.
    remoteCallHandled = false;
  }

  /**
   * Tapping the collapse group toggles the posters. Tapping the banner opens the selected item's
   * target, or a sample item when the banner passes none. Both taps cancel a pending
   * auto-collapse.
   */
  private void setupBanner() {
    findViewById(R.id.rc_titlebar_collapse_group)
            .setOnClickListener(
                    new View.OnClickListener() {
                      @Override
                      public void onClick(View v) {
                        ui.togglePosters();
                        mainHandler.removeCallbacks(collapseRunnable);
                        Log.d(TAG, "collapseView onClick ");
                      }
                    });
    banner = findViewById(R.id.rc_mibox_banner);
    banner.setOnBannerSelectListener(
            new BannerPagerViewRemoteControl.BannerSelectListener() {
              @Override
              public void onBannerSelected(int index, AppBase app) {
                AssistantStatistics.getInstance(MiboxRCWithPosterBannerActivity.this)
                        .reportClick("BannerRC_VideoBanner");
                if (app != null) {
                  BannerNavigator.openBannerTarget(MiboxRCWithPosterBannerActivity.this, app);
                } else {
                  BannerNavigator.openBannerTarget(
                          MiboxRCWithPosterBannerActivity.this, createSampleBanner());
                }
                mainHandler.removeCallbacks(collapseRunnable);
                Log.d(TAG, "OnBannerSelect ");
              }
            });
  }

  /**
   * Fallback banner item with a fixed timestamp, type 1 and a fixed label. It is used only when a
   * selected banner has no app.
   */
  private AppBase createSampleBanner() {
    DeviceStatus demoBanner = new DeviceStatus();
    demoBanner.setTimestamp(26258L);
    demoBanner.setType(1);
    demoBanner.setLabel("舌尖上的中国2");
    return demoBanner;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Stopping cancels any pending collapse. The saved pad mode is reported only if one was stored
    // under pad_mode.
    mainHandler.removeCallbacks(collapseRunnable);

    SharedPreferences prefs = JsonStorage.getPrefs(MiboxRCWithPosterBannerActivity.this);
    String modeStr = prefs.getString("pad_mode", null);
    if (modeStr != null) {
      AssistantStatistics.getInstance(MiboxRCWithPosterBannerActivity.this).reportRcMode(modeStr);
    }
  }

  @Override
  protected void onDestroy() {
    // The mousepad is detached before super.onDestroy runs. The voice manager is released only if
    // setupVoiceButton created one.
    TouchpadMiBoxUI touchpadMiBoxUI = (TouchpadMiBoxUI) this.getController();
    touchpadMiBoxUI.detachMousepad(this);

    if (voiceManager != null) {
      voiceManager.release();
    }
    super.onDestroy();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Turning to landscape with projection on hands over to the projection activity and closes
    // this one.
    if (RcSettings.isProjectEnabled(this)
            && this.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE) {
      Intent projectionIntent = new Intent(this, RCProjectActivity.class);
      projectionIntent.putExtra("mac", getConnectedMac());
      startActivity(projectionIntent);
      finish();
    }
  }

  /**
   * Always true for this screen, as isAliasEnabled is.
   */
  public boolean hasPosterBanner() {
    return true;
  }

  @Override
  public boolean isAliasEnabled() {
    return true;
  }

  @Override
  public void onBackPressed() {
    finish();
    // The exit animation depends on src: the one fixed package name slides out to the right, and
    // anything else drops down.
    if (src != null && src.equals("com.xiaomi.smarthome")) {
      overridePendingTransition(R.anim.activity_slide_in_left, R.anim.activity_slide_out_right);
    } else {
      overridePendingTransition(R.anim.activity_none_exit, R.anim.popup_down_out);
    }
  }

  @Override
  protected void onRemoteReady() {
    super.onRemoteReady();
    // The voice button is set up here. It reads the selected device's voice flag and address.
    setupVoiceButton();
  }

  /**
   * Y of the last ACTION_DOWN, kept until the matching ACTION_UP.
   */
  private float mStartY;

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    Log.d(TAG, "dispatchTouchEvent ev: " + ev.getAction());
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      mStartY = ev.getY();

    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
      Rect rect = new Rect();
      // The banner may still be null if a touch arrives before the first onResume, so it is looked
      // up directly.
      if (banner == null) {
        banner = findViewById(R.id.rc_mibox_banner);
      }
      // The banner's visible rect supplies the bottom edge that the start Y is compared against.
      banner.getGlobalVisibleRect(rect);
      Log.d(TAG, "MiboxRCWithPosterBannerActivity mStartY: " + mStartY + " bottom: " + rect.bottom);
      // A touch that started below the banner collapses the posters
      if (mStartY > rect.bottom) {
        // Removing first keeps only one collapse pending. Two quick taps below the banner still
        // collapse once, 100 ms after the last release.
        mainHandler.removeCallbacks(collapseRunnable);
        mainHandler.postDelayed(collapseRunnable, 100);
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Handler used only to schedule and cancel collapseRunnable.
   */
  private Handler mainHandler = new Handler();
  /**
   * Collapses the posters. Touches below the banner schedule it, and banner taps, the collapse
   * toggle and onStop cancel it.
   */
  private Runnable collapseRunnable =
          new Runnable() {
            @Override
            public void run() {
              Log.d(TAG, "expandCollapsePosters false ");
              ui.setPostersExpanded(false);
            }
          };

  /**
   * Does nothing when no RemoteAccessProvider instance exists. Otherwise it installs a status
   * listener and fetches the remote device's status. Each status reply updates the tips and
   * schedules another fetch 30 seconds later, so status is polled every 30 seconds.
   */
  private void queryRemoteInfo() {
    if (RemoteAccessProvider.getInstance() != null) {
      RemoteAccessProvider.getInstance()
              .setStatusListener(
                      new RemoteAccessUtils.StatusListener() {
                        @Override
                        public void onStatus(final String status) {
                          // The status is saved before posting, so onResume can show it on a later
                          // resume.
                          MilinkActivity.sRemoteStatus = status;
                          handler.post(
                                  new Runnable() {
                                    @Override
                                    public void run() {
                                      TouchpadMiBoxUI touchpadMiBoxUI =
                                              (TouchpadMiBoxUI)
                                                      MiboxRCWithPosterBannerActivity.this
                                                              .getController();
                                      touchpadMiBoxUI.setTipsText(status);
                                    }
                                  });
                          handler.postDelayed(
                                  new Runnable() {
                                    @Override
                                    public void run() {
                                      // Checked when the delay ends, so a pause or a switch to a
                                      // local device within those 30 seconds ends the chain.
                                      if (MilinkActivity.sRemoteSelected && remoteCallHandled) {
                                        Log.i(
                                                this.getClass().getName(),
                                                "remote query in assistant RC from smarthome");
                                        RemoteAccessProvider.getInstance()
                                                .fetchRemoteStatus(
                                                        MiboxRCWithPosterBannerActivity.this,
                                                        RcSettings.deviceKey(
                                                                MilinkActivity.sRemoteDevice));
                                      }
                                    }
                                  },
                                  30 * 1000);
                        }
                      });
      // Initial fetch. Later fetches come from the listener's 30-second reschedule.
      RemoteAccessProvider.getInstance().fetchRemoteStatus(this, RcSettings.deviceKey(sRemoteDevice));
    }
  }

  /**
   * Runs only while search_new_function is unset, which happens until the user accepts the
   * new-search dialog. It registers a UDT listener, and once connected and authorized, the
   * installed apps are queried and handled by appsCluster.
   */
  private void checkNewFunction() {
    Log.i("Reva", "showNewFunction");
    if (!JsonStorage.getPrefs(this).getBoolean("search_new_function", false)) {
      final AppBaseActivity.PackageInfosCallback appsCluster = new AppBaseActivity.PackageInfosCallback() {
        @Override
        public void onResult(int result, UDTPackageInfos packageInfos) {
          // Continues only on a successful result with at least one package.
          if (result == AppBaseActivity.RESULT_OK
                  && packageInfos.getGroup() != null
                  && packageInfos.getGroup().size() > 0) {
            // Collects aliases of installed packages listed in AppIcons.packageAliases: entry [0]
            // is matched against the package name and entry [1] is added. Every package is also
            // reported as a status, matched or not.
            ArrayList<String> src = new ArrayList<>(5);
            for (UDTPackageInfo pkg : packageInfos.getGroup()) {
              Log.i("Reva", "pkg " + pkg.getPackageName());
              for (String[] pkgs : AppIcons.packageAliases) {
                if (pkgs[0].equalsIgnoreCase(pkg.getPackageName())) {
                  Log.i("Reva", " add pkg " + pkgs[1]);
                  src.add(pkgs[1]);
                }
              }
              AssistantStatistics.getInstance(
                      MiboxRCWithPosterBannerActivity.this.getBaseContext())
                      .reportStatus("Has3rdVideoAPP", pkg.getPackageName());
            }
            // A device without third-party video playback only gets a No report. The dialog and
            // the preference loop run only when playback is supported.
            if (!VideoUtils.isPlayModeSupported(
                    getSelectedDevice(), VideoUtils.PlayType.PLAY_3RDVIDEO)) {
              Log.i("Reva", "Device don't support 3rdVideo");
              AssistantStatistics.getInstance(
                      MiboxRCWithPosterBannerActivity.this.getBaseContext())
                      .reportStatus("Support3rdVideo", "No");
            } else {
              AssistantStatistics.getInstance(
                      MiboxRCWithPosterBannerActivity.this.getBaseContext())
                      .reportStatus("Support3rdVideo", "Yes");

              // Aliases are joined with commas, so matches a and b give a,b. An empty list gives
              // an empty string, and then no dialog shows.
              String s = TextUtils.join(",", src);
              if (s != null && !s.isEmpty()) {
                AssistantStatistics.getInstance(
                        MiboxRCWithPosterBannerActivity.this.getBaseContext())
                        .reportStatusExtra("NewFunctionNotify", "NewSearch");
                // The dialog is shown through runOnUiThread so it is built on the UI thread,
                // whichever thread delivers the result.
                runOnUiThread(
                        new Runnable() {
                          @Override
                          public void run() {
                            showNewSearchDialog(s);
                          }
                        });
              }
              SharedPreferences prefs =
                      JsonStorage.getPrefs(MiboxRCWithPosterBannerActivity.this.getBaseContext());
              for (String pkgs : src) {
                if (prefs.getBoolean(pkgs, false)) {
                  prefs.edit().putBoolean(pkgs, true).apply();
                }
              }
              JsonStorage.getPrefs(MiboxRCWithPosterBannerActivity.this.getBaseContext())
                      .getBoolean("has3rdVideo", false);

              Log.i("Reva", "Src " + s);
            }
          }
        }
      };

      setUdtConnectListener(
              new UDTClientManagerImpl.UdtConnectListener() {
                @Override
                public void onStatusChanged(
                        boolean connected, boolean authorized, int connectingStatus) {
                  if (connected && authorized) {
                    Log.i("Reva", "queryInstalledApp");
                    // Every connected and authorized status change starts a new app query.
                    AppHelper.queryInstalledApps(getUdtManager(), appsCluster);
                  }
                }
              });
    }
  }

  /**
   * Dismissing leaves search_new_function unset. Accepting stores it, then opens search with a
   * sample query and the alias list s as the 3rdVideo extra.
   */
  private void showNewSearchDialog(final String s) {
    final CommonDialog dialog = new CommonDialog(this);
    dialog.getTitleView().setTextAppearance(this, R.style.appmessage_popup_title_style);
    dialog.getSubtitleView().setTextAppearance(this, R.style.appmessage_popup_subtitle_style);
    dialog.getTitleView().setText("试试全新的视频搜索功能");
    dialog.getSubtitleView()
            .setText("一键搜索电视/盒子已安装的其他视频应用内容");
    ((TextView) dialog.getPositiveButton()).setText("试试");
    dialog.setNegativeListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.dismiss();
              }
            });
    dialog.setPositiveListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // commit writes synchronously, so the flag is stored before the search activity
                // starts.
                JsonStorage.getPrefs(MiboxRCWithPosterBannerActivity.this.getBaseContext())
                        .edit()
                        .putBoolean("search_new_function", true)
                        .commit();

                Intent searchSubmitIntent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                searchSubmitIntent.putExtra("searchStr", "捉妖记");
                searchSubmitIntent.putExtra("3rdVideo", s);
                searchSubmitIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(searchSubmitIntent);

                AssistantStatistics.getInstance(MiboxRCWithPosterBannerActivity.this.getBaseContext())
                        .reportClick("UsedRCNewSearchDialog");
                dialog.dismiss();
              }
            });
    // The dialog is shown once built, and each showing is counted as a click statistic.
    dialog.build().show();
    AssistantStatistics.getInstance(this.getBaseContext()).reportClick("ShowRCNewSearchDialog");
  }

  /**
   * Acts only when a device is selected. A VolumeController for that device's address and MAC
   * queries the current level, and the reply shows the volume layout and sets the seek bar's max
   * and position.
   */
  private void setupVolumeControl() {
    if (getSelectedDevice() != null) {
      final ParcelDeviceData deviceData = getSelectedDevice();
      final VolumeController volumeController =
              new VolumeController(
                      MiboxRCWithPosterBannerActivity.this,
                      deviceData.address,
                      deviceData.mac,
                      new VolumeController.VolumeListener() {
                        @Override
                        public void onVolume(int volume, int max) {
                          ui.getVolumeLayout().setVisibility(View.VISIBLE);
                          SeekBar seekBar = ui.getVolumeSeekBar();
                          seekBar.setMax(max);
                          seekBar.setProgress(volume);
                        }
                      });
      volumeController.queryVolume();

      ui.getVolumeSeekBar()
              .setOnSeekBarChangeListener(
                      new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar, int progress, boolean fromUser) {
                          // Only user drags send volume. setProgress from onVolume arrives with
                          // fromUser false, so the queried level is not echoed back to the device.
                          if (fromUser) {
                            Log.d("Reva", "SetVolume " + progress);
                            volumeController.setVolume(progress);
                          }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                          // One volume statistic per finished drag, not one per step.
                          AssistantStatistics.getInstance(MiboxRCWithPosterBannerActivity.this.getBaseContext())
                                  .reportVolume("BannerRC");
                        }
                      });
    }
  }

  /**
   * Shows the listen button only when the selected device's vc flag is 1. The voice manager is
   * created once and re-initialized with the current address on each call.
   */
  private void setupVoiceButton() {
    ParcelDeviceData connected = getSelectedDevice();

    if (connected != null && connected.vc == 1) {
      listenButton.setVisibility(View.VISIBLE);
      if (voiceManager == null) {
        voiceManager = new VoiceManager(this);
      }
      voiceManager.init(this.getBaseContext(), connected.address);
    } else {
      listenButton.setVisibility(View.GONE);
    }

    // The touch listener is attached whether or not the button is visible. A press starts speech
    // and a release stops it.
    listenButton.setOnTouchListener(
            new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                // Masking strips the pointer index bits, so the action compares against the plain
                // DOWN, MOVE and UP codes.
                int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;
                switch (actionMasked) {
                  case MotionEvent.ACTION_DOWN:
                    { // 手指压下屏幕
                      Log.i(TAG, "mListenButton onTouch, MotionEvent.ACTION_DOWN");
                      Toast.makeText(
                                      MiboxRCWithPosterBannerActivity.this.getBaseContext(),
                                      "开始录制语音",
                                      Toast.LENGTH_SHORT)
                              .show();
                      if (voiceManager != null) {
                        voiceManager.startSpeech();
                      }

                      AssistantStatistics.getInstance(MiboxRCWithPosterBannerActivity.this.getBaseContext())
                              .reportClickExtra("Voice", "RCBanner");
                      break;
                    }
                  case MotionEvent.ACTION_MOVE:
                    { // 手指在屏幕上移动
                      break;
                    }
                  case MotionEvent.ACTION_UP:
                    { // 手指离开屏幕
                      Log.i(TAG, "mListenButton onTouch, MotionEvent.ACTION_UP");
                      if (voiceManager != null) {
                        voiceManager.stopSpeech();
                      }
                      // The button stays disabled for one second after release, which blocks a new
                      // recording during that time.
                      listenButton.setEnabled(false);
                      Toast.makeText(
                                      MiboxRCWithPosterBannerActivity.this.getBaseContext(),
                                      "正在进行语音识别",
                                      Toast.LENGTH_SHORT)
                              .show();
                      if (handler != null) {
                        handler.postDelayed(
                                new Runnable() {
                                  @Override
                                  public void run() {
                                    listenButton.setEnabled(true);
                                  }
                                },
                                1000);
                      }
                      break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own handling,
                // including the click listener, still runs.
                return false;
              }
            });
    // Empty click listener. The touch listener does all the voice work.
    listenButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {}
            });
  }
}
