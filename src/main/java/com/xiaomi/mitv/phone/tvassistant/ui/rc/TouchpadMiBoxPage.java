/*
 * Builds the touchpad remote page for a box: it inflates one layout, wires buttons, a key pad, a
 * track pad and a gesture pad, and sends each key either through RemoteAccessProvider (when
 * MilinkActivity.sRemoteSelected is set) or through the inherited pressKey, holdKey and releaseKey
 * calls. The pad mode saved under "pad_mode" in the JsonStorage prefs picks which one of the three
 * input views is visible and whether mouse mode is on. Status updates reach playInfoListener,
 * which posts to mainHandler to refresh the tips, the title and a next-episode button that is
 * fetched asynchronously. The title view flips between the given text and the playing media name,
 * and titleUsesDevice tracks which one is shown.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.rc;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.d.a.b_2;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MiboxBaseRCActivity;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteDeviceStatus;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.flip.FlipAnimation;
import com.xiaomi.mitv.phone.remotecontroller.input.KeyActionHandler;
import com.xiaomi.mitv.phone.remotecontroller.input.PosterManager;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.remotecontroller.ui.GesturePad;
import com.xiaomi.mitv.phone.remotecontroller.ui.remoteinput.RemoteInputPopup;
import com.xiaomi.mitv.phone.tvassistant.GamePadActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ScanningDeviceActivity;
import com.xiaomi.mitv.phone.tvassistant.SettingsActivity;
import com.xiaomi.mitv.phone.tvassistant.adapter.DeviceItemAdapter;
import com.xiaomi.mitv.phone.tvassistant.request.UrlRequestTask;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.BinderDevicesSelectionPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.TrackPad;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.KeyPadWidget;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.PadModeWindow;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;
import com.xiaomi.mitv.socialtv.common.net.history.MediaInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TouchpadMiBoxPage
        extends KeyActionHandler {
  /**
   * Key code sent by the last gesture direction, or -1 when there is none; onGestureEnd releases
   * it in local mode and then resets it to -1.
   */
  private int pendingKeyCode = -1;
  private boolean pendingFlag = false;
  private String mediaTitle = null;
  private String emptyText = "";

  /**
   * Media id and ci from the last playing status with a non-zero media id; checkPlayingInfo sets
   * them just before it sends the next-episode request.
   */
  private int episodeId = 0;
  private int contentIndex = 0;

  private ViewGroup rootView;
  private TrackPad trackPad;
  private GesturePad gesturePad;
  private ImageView backButton;
  private ImageView homeButton;
  private ImageView powerButton;
  private ImageView menuButton;

  private ImageView screenShotButton;

  private KeyPadWidget keyPadWidget;

  private ImageView nextButton;
  private View titleView;
  private ImageView maskImageView;
  private TextView playingTitleView;
  private ImageView pullDownButton;
  private ViewGroup volumeLayout;

  private SeekBar volumeSeekBar;

  private ImageView blurBackground;
  private ImageView listenButton;
  private TextView homeTextView;
  private TextView powerTextView;
  private TextView menuTextView;
  private PadModeWindow padModePopup;
  /**
   * Set to true when each flip animation starts and cleared once the text has been swapped past
   * half progress, so the swap happens exactly once per flip.
   */
  private boolean firstHalfPending = true;
  private MilinkActivity activity3;
  private BinderDevicesSelectionPopup devicePopup;

  private View placeholderView;
  /**
   * Created without a looper argument, so it binds to the constructing thread's looper; the status
   * callback and setPlayInfoTitle post their view work to it.
   */
  private Handler mainHandler = new Handler();
  /**
   * Last text passed to showText; adjustPlayingTitle flips back to it when media info goes away.
   */
  private String currentTitle;

  /**
   * True while the title shows the text from showText, false after a flip to the media name
   * (showTitleText type 3); it starts as true.
   */
  private boolean titleUsesDevice = true;


  /**
   * Callback handed out by getKeyboardLayout; it receives poster bitmaps and TV status JSON.
   */
  private PosterManager.PosterCallback playInfoListener = new PosterManager.PosterCallback() {

    @Override
    public void onPosterReady(final Bitmap[] bitmaps, final MediaDetailInfo i, boolean fadeIn) {
      // Only when both the bitmaps and the media info are present is the poster faded in; a null
      // on either side clears the background, though the title is still adjusted from i.
      if (bitmaps != null && i != null) {
        setBackground(bitmaps, false, i);
      } else {
        setBackground(bitmaps, true,i);
      }

    }

    @Override
    public void onTvStatusChanged(final JSONObject jsonObject) {
      // All status handling is posted to mainHandler, so the tips, title and next button are
      // updated on that handler's thread.
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          String str = RemoteAccessUtils.describeStatus(jsonObject);
          Log.i("TouchpadMiBoxUIV2", "set status: " + str);
          RemoteDeviceStatus status = RemoteDeviceStatus.fromJson(jsonObject);
          // The media name map is built and passed on only for status 1 with a non-empty extra
          // name.
          if (status != null && status.getDeviceStatus() == 1 && status.getExtraName() != null && !status.getExtraName().isEmpty()) {
            Map<String, String> map = new HashMap<>();
            map.put("MediaName", status.getExtraName());
            b_2.a("RCPlay", "MediaName", map);
          }
          // describeStatus output goes to the tips; a null result resets them to the default tips
          // text.
          setTipsText(str);
          checkPlayingInfo(jsonObject);
        }
      });

    }

  };

  @Override
  public View getBottomBar() {
    return getRootLayout();
  }

  /**
   * Private; callers go through newInstance. maskImageView must be found before the device popup,
   * because the popup is built from its context.
   */
  private TouchpadMiBoxPage(MilinkActivity activity) {
    super(activity);
    activity3 = activity;
    rootView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.activity_rc_gesture_mibox_v2, null)
            .findViewById(R.id.rc_gesture_root);
    titleView = rootView.findViewById(R.id.rc_gesture_playing_title_textview);
    maskImageView = (ImageView) rootView.findViewById(R.id.rc_gesture_mask_imageview);
    devicePopup = new BinderDevicesSelectionPopup(maskImageView.getContext());
    // 启动扫描设备页面（绑定新设备）
    devicePopup.getAddIconView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openScanningDevice();
      }
    });
    devicePopup.getAddTextView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openScanningDevice();
      }
    });
    devicePopup.setDeviceItemClickListener(new AdapterView.OnItemClickListener()  {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceItemAdapter.DeviceListItem object = (DeviceItemAdapter.DeviceListItem) parent.getAdapter().getItem(position);
        if (object instanceof DeviceItemAdapter.DeviceListItem) {
          DeviceItemAdapter.RemoteDeviceItem item = (DeviceItemAdapter.RemoteDeviceItem)object;
          String name = item.getName();
          ParcelDeviceData device = item.getDevice();
          // Items with no device, a zero versionCode or serverPort, or one that is already
          // selected are ignored, and the popup stays open.
          if (device == null || device.versionCode == 0 || device.serverPort == 0 || item.isSelected()) {
            return;
          }

          Log.i("TouchpadMiBoxUIV2", "connect to " + name);
          // The activity is told about the selection before connectByDevice runs, and the popup
          // closes only after the connect call.
          if (activity3 instanceof MiboxBaseRCActivity) {
            ((MiboxBaseRCActivity) activity3).onDeviceSelected(name);
          }
          activity3.connectByDevice(device);
          devicePopup.dismiss();
        }
      }
    });

    // pullDownButton is assigned further down; the listener runs only after the popup is
    // dismissed, which is after construction, so the field is set by then.
    devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        pullDownButton.setImageResource(R.drawable.device_pull_down_icon);
        maskImageView.setVisibility(View.INVISIBLE);
      }
    });

    playingTitleView = (TextView) titleView;
    ImageView deviceImageView = (ImageView) rootView.findViewById(R.id.rc_gresture_mibox_v2_device_imageview);
    deviceImageView.setImageResource(R.drawable.btn_mibox_rc_x_v4);
    // This device image acts as a close control and forwards to the activity's onBackPressed.
    deviceImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        activity3.onBackPressed();
      }
    });
    playingTitleView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    });

    pullDownButton = (ImageView) rootView.findViewById(R.id.rc_gesture_device_pull_down_textview);
    // Hidden from the start, and its click listener does nothing.
    pullDownButton.setVisibility(View.INVISIBLE);
    pullDownButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
      }
    });

    ImageView deviceSettingImageView = (ImageView) rootView.findViewById(R.id.rc_gresture_mibox_v2_content_imageview);
    deviceSettingImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(TouchpadMiBoxPage.this.activity3, SettingsActivity.class);
        TouchpadMiBoxPage.this.activity3.startActivity(intent);
      }
    });

    View joystickImageView = rootView.findViewById(R.id.rc_gresture_mibox_v2_joystick_imageview);
    joystickImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        toggleDevicePadMenu();
      }
    });

    backButton = (ImageView) rootView.findViewById(R.id.rc_gesture_back_button);
    homeButton = (ImageView) rootView.findViewById(R.id.rc_gesture_home_button);
    powerButton = (ImageView) rootView.findViewById(R.id.rc_gesture_power_button);
    menuButton = (ImageView) rootView.findViewById(R.id.rc_gesture_menu_button);
    screenShotButton = (ImageView) rootView.findViewById(R.id.rc_gesture_screen_shot_button);

    homeTextView = (TextView) rootView.findViewById(R.id.rc_gesture_home_textview);
    powerTextView = (TextView) rootView.findViewById(R.id.rc_gesture_power_textview);
    menuTextView = (TextView) rootView.findViewById(R.id.rc_gesture_menu_textview);

    nextButton = (ImageView) rootView.findViewById(R.id.rc_gesture_next_button);

    keyPadWidget = (KeyPadWidget) rootView.findViewById(R.id.rc_key_pad);
    // In remote mode every click and every repeat sends its own key event and vibrates; in local
    // mode a click is pressKey, a repeat is holdKey, and a release is releaseKey.
    keyPadWidget.setOnKeyListener(new KeyPadWidget.KeyPadListener() {
      @Override
      public void onKeyRelease(int keyCode) {
          // Release matters only in local mode, where repeats became holdKey; the remote path has
          // no matching release.
          if (!MilinkActivity.sRemoteSelected) {
              releaseKey(keyCode);
          }
      }

      @Override
      public void onKeyRepeat(int keyCode) {
        if (MilinkActivity.sRemoteSelected) {
          RemoteAccessProvider.getInstance().sendKeyEvent(TouchpadMiBoxPage.this.activity3, RcSettings.deviceKey(MilinkActivity.sRemoteDevice), Integer.valueOf(keyCode));
          vibrateForKey();
        } else {
          holdKey(keyCode);
        }
      }

      @Override
      public void onKeyClick(int keyCode) {

        if (MilinkActivity.sRemoteSelected) {
          RemoteAccessProvider.getInstance().sendKeyEvent(TouchpadMiBoxPage.this.activity3, RcSettings.deviceKey(MilinkActivity.sRemoteDevice), Integer.valueOf(keyCode));
          vibrateForKey();
        } else {
          pressKey(keyCode);
        }
      }
    });

    trackPad = (TrackPad) rootView.findViewById(R.id.rc_gesture_trackpad);
    trackPad.setLongClickable(false);
    // Track pad keys go to the remote device when it is selected, otherwise they are held locally
    // through holdKey.
    trackPad.setOnKeyListener(new TrackPad.KeyListener() {
      @Override
      public void onKey(int keyCode) {
        if (MilinkActivity.sRemoteSelected) {
          RemoteAccessProvider.getInstance().sendKeyEvent(TouchpadMiBoxPage.this.activity3, RcSettings.deviceKey(MilinkActivity.sRemoteDevice), Integer.valueOf(keyCode));
          vibrateForKey();
        } else {
          holdKey(keyCode);
        }
      }
    });

    gesturePad = (GesturePad) rootView.findViewById(R.id.rc_gesture_gesturepad);

    // The interval value is passed to GesturePad as it stands; its unit is defined by that class.
    gesturePad.setSlideLongPressInterval(50);
    gesturePad.setGesturePadListener(new GesturePad.OnFunctionPadListener() {
      // While the function pad is active, the power, back, home and menu buttons are hidden with
      // INVISIBLE, so the layout keeps their space.
      @Override
      public void onFunctionPadActivated() {
        setControlButtonsVisible(false);
      }

      @Override
      public void onFunctionPadDeactivated() {
        setControlButtonsVisible(true);
      }
    });

    gesturePad.setOnGestureEventListener(new GesturePad.OnGestureEventListener() {
      @Override
      public void onGestureDirection(int keyCode1) {
        Log.i("TouchpadMiBoxUIV2", "onActionExecuteEvent, keyCode: " + keyCode1);
        if (MilinkActivity.sRemoteSelected) {
          RemoteAccessProvider.getInstance().sendKeyEvent(TouchpadMiBoxPage.this.activity3, RcSettings.deviceKey(MilinkActivity.sRemoteDevice), Integer.valueOf(keyCode1));
          vibrateForKey();
        } else {
          holdKey(keyCode1);
        }
        // Recorded in both modes so that onGestureEnd can clear it, but only local mode issues
        // releaseKey for it.
        pendingKeyCode = keyCode1;
      }

      @Override
      public void onGestureEnd() {
        Log.i("TouchpadMiBoxUIV2", "onActionUpEvent");
        if (pendingKeyCode != -1) {
          if (!MilinkActivity.sRemoteSelected){
            releaseKey(pendingKeyCode);
          }
          pendingKeyCode = -1;
        }
      }

      @Override
      public void onGestureKey(int keyCode2) {
        Log.i("TouchpadMiBoxUIV2", "onActionDownAndUpEvent, keyCode2: " + keyCode2);
        if (MilinkActivity.sRemoteSelected) {
          RemoteAccessProvider.getInstance().sendKeyEvent(TouchpadMiBoxPage.this.activity3, RcSettings.deviceKey(MilinkActivity.sRemoteDevice), Integer.valueOf(keyCode2));
          vibrateForKey();
        } else {
          pressKey(keyCode2);
        }
      }
    });

    // Restores the saved pad mode, defaulting to the TOUCH name when nothing is stored;
    // applyPadMode writes it back.
    SharedPreferences topPrefs =  JsonStorage.getPrefs(activity3);
    // 读取用户调节的模式，改变touch_pad的模式
    PadModeWindow.PadMode preMode = PadModeWindow.PadMode.fromValue(topPrefs.
            getString("pad_mode", PadModeWindow.PadMode.TOUCH.name()));
    applyPadMode(preMode);

    // Returns false so the gesture pad still handles every event; this listener only logs pointer
    // down and up.
    gesturePad.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
          case MotionEvent.ACTION_POINTER_DOWN:
            Log.i("TouchpadMiBoxUIV2", "onTouch, MotionEvent.ACTION_POINTER_DOWN, getActionIndex()" + event.getActionIndex());
            if ((gesturePad instanceof Mousepad && ((Mousepad) gesturePad).getMouseMode()) || event.getActionIndex() <= 1) {
              break;
            }

            break;
          case MotionEvent.ACTION_POINTER_UP:
            Log.i("TouchpadMiBoxUIV2", "onTouch, MotionEvent.ACTION_POINTER_UP");
            break;
        }
        return false;
      }
    });

    volumeLayout = (ViewGroup) rootView.findViewById(R.id.volume_layout);
    volumeSeekBar = (SeekBar) rootView.findViewById(R.id.rc_gesture_volume_progressbar);

    blurBackground = (ImageView) rootView.findViewById(R.id.rc_gesture_blur_background);

    initListenButton();
  }

  /**
   * Creates the mode window once and reuses it after that. Each call either shows it at the top
   * right, offset by the margin_103 dimension, or dismisses it if it is already showing. The mode
   * is read again from prefs on every show, so the highlighted entry matches the last saved mode.
   */
  private void toggleDevicePadMenu() {
    if (padModePopup == null) {
      padModePopup = new PadModeWindow(activity3);
      SharedPreferences topPrefs =  JsonStorage.getPrefs(activity3);
      // 读取模式
      PadModeWindow.PadMode preMode = PadModeWindow.PadMode.fromValue(topPrefs.
              getString("pad_mode", PadModeWindow.PadMode.TOUCH.name()));
      padModePopup.setMode(preMode);

      padModePopup.setListener(new PadModeWindow.PadModeListener() {
        @Override
        public void onPadModeSelected(PadModeWindow.PadMode mode) {
          applyPadMode(mode);

          // GAMEPAD only launches another activity and is never saved, so the window keeps the
          // last saved mode highlighted.
          if (mode != PadModeWindow.PadMode.GAMEPAD){
            padModePopup.setMode(mode);
          }

          padModePopup.dismiss();
        }
      });
    }
    if (!padModePopup.isShowing()) {
      int offsetDp = (int) activity3.getResources().getDimension(R.dimen.margin_103);
      padModePopup.showAtLocation(activity3.getWindow().getDecorView(), Gravity.RIGHT | Gravity.TOP, 0, offsetDp);

      SharedPreferences topPrefs =  JsonStorage.getPrefs(activity3);
      // 读取模式
      PadModeWindow.PadMode preMode = PadModeWindow.PadMode.fromValue(topPrefs.
              getString("pad_mode", PadModeWindow.PadMode.TOUCH.name()));
      padModePopup.setMode(preMode);
    } else {
      padModePopup.dismiss();
    }
  }

  /**
   * Saves every mode except GAMEPAD and null with a synchronous commit. TOUCH, TRACKPAD, MOUSE and
   * KEY each show exactly one of gesturePad, trackPad and keyPadWidget and hide the other two with
   * GONE; only MOUSE turns the mouse flag on. For example, MOUSE shows the gesture pad, hides the
   * other two pads and calls setMouseEnabled(true) and applyMouseMode(true).
   */
  private void applyPadMode(PadModeWindow.PadMode mode) {
    if (mode != null && mode != PadModeWindow.PadMode.GAMEPAD) {
      JsonStorage.getPrefs(activity3).edit().putString("pad_mode", mode.name()).commit();
    }
    switch (mode) {
      case TOUCH:
        // Visibility is changed only when it differs, which avoids repeated set calls on views
        // that are already in that state.
        if (keyPadWidget.getVisibility() != View.GONE) {
          keyPadWidget.setVisibility(View.GONE);
        }
        if (trackPad.getVisibility() != View.GONE) {
          trackPad.setVisibility(View.GONE);
        }
        if (gesturePad.getVisibility() != View.VISIBLE) {
          gesturePad.setVisibility(View.VISIBLE);
        }
        RcSettings.setMouseEnabled(activity3, false);
        applyMouseMode(false);
        break;
      case TRACKPAD:
        if (keyPadWidget.getVisibility() != View.GONE) {
          keyPadWidget.setVisibility(View.GONE);
        }
        if (gesturePad.getVisibility() != View.GONE) {
          gesturePad.setVisibility(View.GONE);
        }
        if (trackPad.getVisibility() != View.VISIBLE) {
          trackPad.setVisibility(View.VISIBLE);
        }
        RcSettings.setMouseEnabled(activity3, false);
        applyMouseMode(false);
        break;
      case MOUSE:
        if (keyPadWidget.getVisibility() != View.GONE) {
          keyPadWidget.setVisibility(View.GONE);
        }
        if (trackPad.getVisibility() != View.GONE) {
          trackPad.setVisibility(View.GONE);
        }
        if (gesturePad.getVisibility() != View.VISIBLE) {
          gesturePad.setVisibility(View.VISIBLE);
        }
        RcSettings.setMouseEnabled(activity3, true);
        applyMouseMode(true);
        break;
      case KEY:
        // 物理面板
        if (gesturePad.getVisibility() != View.GONE) {
          gesturePad.setVisibility(View.GONE);
        }
        if (trackPad.getVisibility() != View.GONE) {
          trackPad.setVisibility(View.GONE);
        }
        if (keyPadWidget.getVisibility() != View.VISIBLE) {
          keyPadWidget.setVisibility(View.VISIBLE);
        }
        RcSettings.setMouseEnabled(activity3, false);
        applyMouseMode(false);
        break;
      // GAMEPAD leaves the pad views and the mouse flag as they are; it reports a click and starts
      // GamePadActivity.
      case GAMEPAD:
        AssistantStatistics.getInstance(activity3).reportClickExtra("GamePad", "RC2");
        Intent intent = new Intent(activity3, GamePadActivity.class);
        activity3.startActivity(intent);
        break;
    }
  }

  public ViewGroup getVolumeLayout() {
    return volumeLayout;
  }

  public SeekBar getVolumeSeekBar() {
    return volumeSeekBar;
  }

  /**
   * Opens the scanning screen through the activity's launchIntent, then closes the device popup.
   */
  private void openScanningDevice() {
    Intent intent = new Intent(activity3, ScanningDeviceActivity.class);
    activity3.launchIntent(intent);
    devicePopup.dismiss();
  }

  public static TouchpadMiBoxPage newInstance(MilinkActivity activity) {
    return new TouchpadMiBoxPage(activity);
  }

  /**
   * Stores the text for adjustPlayingTitle, then posts the title update along with the activity's
   * current connection state.
   */
  @Override
  public void showText(String text) {
    currentTitle = text;
    setPlayInfoTitle(text, activity3.isConnected());
  }

  @Override
  public View getInputView() {
    return listenButton;
  }

  @Override
  public View getNumberPadView() {
    return backButton;
  }

  @Override
  public View getDirectionView() {
    return homeButton;
  }

  @Override
  public View getMenuView() {
    return powerButton;
  }

  @Override
  public View getVolumeView() {
    return menuButton;
  }

  @Override
  public View getPowerView() {
    return placeholderView;
  }

  @Override
  public View getMouseView() {

    return null;
  }

  public View getScreenShotButton() {
    return screenShotButton;
  }

  public ViewGroup getRootLayout() {
    return this.rootView;
  }

  /**
   * Hands out the status and poster callback defined above.
   */
  @Override
  public PosterManager.PosterCallback getKeyboardLayout() {
    return playInfoListener;
  }

  @Override
  public RemoteInputPopup.VisibilityListener getControlPanel() {
    return null;
  }

  /**
   * The update is posted to mainHandler. In both connection states, type 2 (set the text at once)
   * is used while titleUsesDevice is true. Otherwise type 0 is used, which flips back to this text
   * and sets titleUsesDevice to true. For example, with the media name showing, a new device text
   * flips in and the flag becomes true.
   */
  public void setPlayInfoTitle(final String titleText, final boolean isconnected) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {

        Log.i("TouchpadMiBoxUIV2", "setPlayInfoTitle,isconnect:" + isconnected + ",mTitleUseDevice:" + titleUsesDevice);
        if (isconnected) {
          if (titleUsesDevice) {
            showTitleText(titleText, 2);
          } else {
            showTitleText(titleText, 0);
          }
        } else {
          if (titleUsesDevice) {
            showTitleText(titleText, 2);

          } else {
            showTitleText(titleText, 0);

          }

        }

      }
    });

  }

  /**
   * @param text title to show
   * @param type 0 flip to the text, titleUsesDevice = true
   *             1 and 2 set the text directly
   *             3 flip to the text, titleUsesDevice = false
   */
  private void showTitleText(final String text, int type) {
    // clearAnimation cancels any running flip first. Types 1 and 2 set the text at once and leave
    // the flag unchanged; type 0 sets the flag true, and any other type sets it false. Every type
    // other than 1 and 2 then runs a flip whose pivot is the view centre, and the text changes
    // only partway through the flip.
    Log.i("TouchpadMiBoxUIV2", "text :" + text + ",type :" + type + ",mTitleUseDevice :" + titleUsesDevice);
    playingTitleView.clearAnimation();
    if (type == 2 || type == 1) {
      playingTitleView.setText(text);
    } else if (type == 0) {
      titleUsesDevice = true;
    } else {
      titleUsesDevice = false;
    }
    if (type != 2 && type != 1) {
      float width2 = playingTitleView.getWidth() / 2.0f;
      float height2 = playingTitleView.getHeight() / 2.0f;
      final FlipAnimation animation = new FlipAnimation(width2, height2, 1);
      firstHalfPending = true;

      animation.setListener(new FlipAnimation.ProgressListener2() {
        @Override
        public void onProgress(float p) {
          // Progress goes past 0.5 at mid-flip, so the new text appears on the second half of the
          // turn.
          if (firstHalfPending && p > 0.5f) {
            Log.i("TouchpadMiBoxUIV2", "set playinfo in half anima ,text:" + text);
            playingTitleView.setText(text);
            firstHalfPending = false;
          }
        }
      });

      // Keeps the view at the animation's final transform after the flip ends.
      animation.setFillAfter(true);
      playingTitleView.startAnimation(animation);
    }

  }

  private void setControlButtonsVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.INVISIBLE;

    powerButton.setVisibility(visibility);

    backButton.setVisibility(visibility);
    homeButton.setVisibility(visibility);
    menuButton.setVisibility(visibility);
  }

  /**
   * When the info is null and the media name is showing, it flips back to currentTitle. When
   * MediaInfo is present, it flips to the media name if the device text is showing (type 3) or
   * replaces it directly otherwise (type 1). A non-null info with a null MediaInfo changes
   * nothing.
   */
  private void adjustPlayingTitle(MediaDetailInfo mediaDetailInfo) {
    Log.i("TouchpadMiBoxUIV2", "adustPlayingTitle,mTitleUseDevice:" + titleUsesDevice);
    if (mediaDetailInfo == null) {
      if (!titleUsesDevice) {
        Log.i("TouchpadMiBoxUIV2", "mediaDetailInfo is null");
        showTitleText(currentTitle, 0);
      }
    } else if (mediaDetailInfo.getMediaInfo() != null) {

      MediaInfo mediaInfo = mediaDetailInfo.getMediaInfo();
      Log.i("TouchpadMiBoxUIV2", "mediaInfo: " + mediaInfo);
      if (titleUsesDevice) {
        showTitleText(mediaInfo.getMediaName(), 3);
      } else {
        showTitleText(mediaInfo.getMediaName(), 1);
      }
    }
  }

  /**
   * If the category matches the fixed string, the VideoInfo is stored as the button's tag and the
   * button is shown. Any other category, or any exception such as a null info or a null category,
   * hides the button with GONE.
   */
  private void updateNextButton(VideoInfo videoInfo) {
    try {
      if (videoInfo.getCategory().equals("电视剧")) {
        nextButton.setTag(videoInfo);
        nextButton.setVisibility(View.VISIBLE);
        Log.i("NextEpisode","checkPlayingInfo show");
      }else{
          nextButton.setVisibility(View.GONE);
      }
    }catch (Exception e){
        Log.i("NextEpisode","checkPlayingInfo hide");
        nextButton.setVisibility(View.GONE);
    }
  }

  /**
   * Runs on every status update. Only status 1 with a non-zero media id starts an asynchronous
   * request built from the operator, media id and ci. The response's "data" object is parsed into
   * a VideoInfo. Any other status only logs, and the next button keeps its current state.
   */
  private void checkPlayingInfo(JSONObject jsonObject){
    RemoteDeviceStatus status = RemoteDeviceStatus.fromJson(jsonObject);
    if (status == null) {
      return;
    }
    int deviceStatus = status.getDeviceStatus();
    Log.i("NextEpisode","checkPlayingInfo");
    if (deviceStatus == 1 && status.getMediaId() != 0 ){
      episodeId = status.getMediaId();
      contentIndex = status.getMediaCi();
      new UrlRequestTask(activity3, String.format("http://media.example/media/next/ep?ott=%d&id=%d&ci=%d",status.getOperator(),status.getMediaId(),status.getMediaCi()),
              new UrlRequestTask.ResultCallback() {
                @Override
                public void onResponse(int statusCode, String responseBody) {
                  // An empty body is ignored. A parse or JSON failure is printed and also leaves
                  // the next button unchanged.
                  if (!TextUtils.isEmpty(responseBody)) {
                    try {
                      JSONObject jsonObject = new JSONObject(responseBody);
                      jsonObject = jsonObject.getJSONObject("data");
                      VideoInfo info = VideoInfo.parseDetail(jsonObject);
                      Log.i("NextEpisode","checkPlayingInfo showNextButton");
                      updateNextButton(info);
                    }catch (Exception e){
                      e.printStackTrace();
                    }
                  }
                }
              }).executeAsync();
    }else{
      Log.i("NextEpisode","checkPlayingInfo same id");
    }

  }

  /**
   * The title is adjusted first, whichever branch runs.
   */
  public void setBackground(Bitmap[] bitmaps, boolean isDefault, MediaDetailInfo i) {
    Log.i("TouchpadMiBoxUIV2", "setBackground ,isdefault:" + isDefault);
    adjustPlayingTitle(i);
    if (!isDefault) {
      // Only the second bitmap is used. With fewer than two bitmaps the previous image stays and
      // is faded in again.
      if (bitmaps != null && bitmaps.length > 1) {
        blurBackground.setImageBitmap(bitmaps[1]);
      }

      // Starts from alpha 0 and animates to 1 over 1000 ms, so each new poster fades in.
      blurBackground.setAlpha(0.0f);
      blurBackground.setVisibility(View.VISIBLE);
      AnimatorSet mAnimatorSet = new AnimatorSet();
      ObjectAnimator mSceneFadeOnAnimator = ObjectAnimator.ofFloat(blurBackground, "alpha", 1.0f);
      mSceneFadeOnAnimator.setDuration(1000);
      mAnimatorSet.playTogether(mSceneFadeOnAnimator);
      mAnimatorSet.start();
    } else {
      // The default case clears the bitmap and hides the view without animating.
      blurBackground.setImageBitmap(null);
      blurBackground.setVisibility(View.INVISIBLE);
    }
  }


  /**
   * Both tip views come from the gesture pad; they are null when there is no gesture pad.
   */
  public TextView getFirstTipsView() {
    return gesturePad != null ? gesturePad.getFirstTipsTextView() : null;
  }

  public TextView getSecondTipsView() {
    return gesturePad != null ? gesturePad.getSencondTipsTextView() : null;
  }

  /**
   * If either tip view is missing, nothing changes. A null text restores both default tip strings
   * and shows the second tip; any other text replaces the first tip and hides the second with
   * INVISIBLE.
   */
  public void setTipsText(String text) {
    TextView firstTip = getFirstTipsView();
    TextView secondTip = getSecondTipsView();
    if (firstTip == null || secondTip == null) return;

    if (text == null) {
      // reset
      firstTip.setText(R.string.gesture_pad_orietaion_tips);
      secondTip.setVisibility(View.VISIBLE);
      secondTip.setText(R.string.gesture_pad_vol_tips);
    } else {
      secondTip.setVisibility(View.INVISIBLE);
      firstTip.setText(text);
    }
  }

  /**
   * Does nothing unless the gesture pad is a Mousepad and the activity has a selected device; in
   * that case the pad is initialised with that device's address.
   */
  public void attachMousepadActivity(MilinkActivity activity) {
    if (!(gesturePad instanceof Mousepad) || activity.getSelectedDevice() == null) return;
    ((Mousepad) gesturePad).init(activity, activity.getSelectedDevice().address);
  }

  public void detachMousepad(MilinkActivity activity) {
    if (!(gesturePad instanceof Mousepad)) return;
    ((Mousepad) gesturePad).release();
  }

  /**
   * Does nothing unless the gesture pad is a Mousepad; applyPadMode calls it on each mode change.
   */
  public void applyMouseMode(boolean mouseMode) {
    if (!(gesturePad instanceof Mousepad)) return;
    ((Mousepad) gesturePad).setMouseMode(mouseMode);
  }

  /**
   * Called last in the constructor, after the other views have been looked up; getInputView
   * returns this button.
   */
  private void initListenButton() {
    listenButton = (ImageView) rootView.findViewById(R.id.rc_gesture_listen_button);
  }

}
