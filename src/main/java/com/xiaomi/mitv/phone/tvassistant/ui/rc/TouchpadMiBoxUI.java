/*
 * Builds and runs a phone remote-control screen: it inflates one layout, wires its buttons, key
 * pad and gesture pad, and turns touches into key events for a TV box. Each key or gesture takes
 * one of two paths. If MilinkActivity.sRemoteSelected is set, it is sent as a single event through
 * RemoteAccessProvider with a vibration; otherwise it goes through the inherited pressKey, holdKey
 * and releaseKey calls. The pad mode picked in a popup is saved under "pad_mode" in JsonStorage
 * preferences and decides which pad shows and whether mouse input is on. A poster callback drives
 * the blurred background, a title that flips between device and media text, and the status tips; a
 * button or two-finger tap captures the TV screen and offers the image in a timed popup.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.rc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.format.Time;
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
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MiboxBaseRCActivity;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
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
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.screenshot.ScreenShotSubmitActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.BinderDevicesSelectionPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.KeyPadWidget;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.PadModeWindow;
import com.xiaomi.mitv.phone.tvassistant.util.ScreenshotHelper;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;
import com.xiaomi.mitv.socialtv.common.net.history.MediaInfo;

import org.json.JSONObject;

/**
 * Instances come only from create, because the constructor is private, and every view field is
 * looked up once in the constructor from the inflated layout.
 */
public class TouchpadMiBoxUI extends KeyActionHandler {

    private MilinkActivity hostActivity;

    private ViewGroup rootView;

    private TextView playingTitle;
    private BinderDevicesSelectionPopup devicePopup;
    private ImageView pullDownIcon;
    private KeyPadWidget keyPad;
    private GesturePad gesturePad;

    private ImageView backButton;
    private ImageView homeButton;
    private ImageView powerButton;
    private ImageView menuButton;

    private ImageView screenShotButton;
    private TextView homeTextView;
    private TextView powerTextView;
    private TextView menuTextView;
    private View topGroup;
    private ViewGroup volumeLayout;
    private ImageView maskImage;
    private SeekBar volumeSeekBar;

    private View posterGroup;
    private ImageView collapseImage;
    private ImageView blurBackground;
    private View searchView;
    /**
     * Key code of a direction that onGestureDirection is holding, or -1 when none; onGestureEnd
     * releases it locally and resets it to -1.
     */
    private int pendingKeyCode = -1;
    private boolean pressKeyMode = false;

    private PopupWindow popupWindow;
    private View playingTitleView;
    /**
     * Path of the last successful TV capture; the popup's click handler opens the submit screen
     * only while this is non-null, and each new capture overwrites it.
     */
    private String screenshotPath = null;

    /**
     * Lets the flip animation listener swap the title text exactly once, on the first progress
     * report past 0.5; setTitleText sets it back to true before each flip.
     */
    private boolean titlePending = true;

    /**
     * Handler() binds to the Looper of the thread that constructs this object, so title and status
     * updates posted here run on that thread.
     */
    private Handler mainHandler = new Handler();

    @Override
    public View getBottomBar() {
        return getRootViewGroup();
    }

    /**
     * Every view is found under rootView, and applyPadMode runs last because it needs keyPad and
     * gesturePad already assigned and writes the saved mode back to preferences.
     */
    private TouchpadMiBoxUI(MilinkActivity activity) {
        super(activity);
        hostActivity = activity;

        final LayoutInflater inflater = LayoutInflater.from(
                hostActivity
        );
        View view = inflater.inflate(
                R.layout.activity_rc_gesture_mibox_v3, null
        );
        rootView = (ViewGroup) view.findViewById(
                R.id.rc_gesture_root
        );

        playingTitleView = rootView.findViewById(
                R.id.rc_gesture_playing_title_textview
        );

        // The mask is shown behind the device popup; the popup's dismiss listener hides it again
        // and restores the pull-down arrow icon.
        maskImage = (ImageView) rootView.findViewById(R.id.rc_gesture_mask_imageview);
        devicePopup = new BinderDevicesSelectionPopup(maskImage.getContext());
        // Both the add icon and the add text start device scanning, which also closes the popup.
        devicePopup.getAddIconView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startScanning();
                    }
                }
        );
        devicePopup.getAddTextView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startScanning();
                    }
                }
        );

        // A tap connects only to a device whose versionCode and serverPort are both nonzero and
        // which is not already selected; for any other item the popup stays open and nothing is
        // sent.
        devicePopup.setDeviceItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        DeviceItemAdapter.DeviceListItem item = (DeviceItemAdapter.DeviceListItem) parent.getAdapter().getItem(position);
                        if(item instanceof DeviceItemAdapter.DeviceListItem) {
                            DeviceItemAdapter.RemoteDeviceItem deviceItem = (DeviceItemAdapter.RemoteDeviceItem) item;
                            String name = deviceItem.getName();
                            ParcelDeviceData device = deviceItem.getDevice();
                            if (device != null) {
                                if (device.versionCode != 0 && device.serverPort != 0 && !deviceItem.isSelected()) {
                                    Log.i("TouchpadMiBoxUIV2", "connect to " + name);
                                    // A host that is a MiboxBaseRCActivity is told the chosen name
                                    // before connectByDevice starts the connection, and the popup
                                    // closes after the request.
                                    if(hostActivity instanceof MiboxBaseRCActivity) {
                                        ((MiboxBaseRCActivity) hostActivity).onDeviceSelected(name);
                                    }
                                    hostActivity.connectByDevice(device);
                                    devicePopup.dismiss();
                                }
                            }
                        }
                    }
                }
        );

        devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                pullDownIcon.setImageResource(R.drawable.device_pull_down_icon);
                maskImage.setVisibility(View.INVISIBLE);
            }
        });

        playingTitle = (TextView)playingTitleView;

        // The device icon acts as a close control, handing off to the host's own back handling.
        ImageView deviceIconImageView = (ImageView)rootView.findViewById(R.id.rc_gresture_mibox_v2_device_imageview);
        deviceIconImageView.setImageResource(R.drawable.btn_mibox_rc_x_v4);
        deviceIconImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hostActivity.onBackPressed();
                    }
                }
        );

        playingTitle.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );
        pullDownIcon = (ImageView) rootView.findViewById(R.id.rc_gesture_device_pull_down_textview);

        // The pull-down arrow starts hidden, and its click handler, like the title's, does
        // nothing, so the device popup is not opened from these views.
        pullDownIcon.setVisibility(View.INVISIBLE);

        pullDownIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }
        );

        // The content icon opens SettingsActivity; the joystick icon below toggles the pad mode
        // menu.
        ImageView contentImageView = (ImageView)rootView.findViewById(R.id.rc_gresture_mibox_v2_content_imageview);
        contentImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(hostActivity, SettingsActivity.class);
                        hostActivity.startActivity(intent);
                    }
                }
        );
        ImageView joystickImageView = (ImageView)rootView.findViewById(R.id.rc_gresture_mibox_v2_joystick_imageview);
        joystickImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showModeMenu();
                    }
                }
        );

        backButton = (ImageView)rootView.findViewById(
                R.id.rc_gesture_back_button
        );

        homeButton = (ImageView)rootView.findViewById(
                R.id.rc_gesture_home_button
        );

        powerButton = (ImageView)rootView.findViewById(
                R.id.rc_gesture_power_button
        );

        menuButton = (ImageView)rootView.findViewById(
                R.id.rc_gesture_menu_button
        );

        screenShotButton = (ImageView) rootView.findViewById(
                R.id.rc_gesture_screen_shot_button
        );

        homeTextView = (TextView) rootView.findViewById(R.id.rc_gesture_home_textview);
        powerTextView = (TextView) rootView.findViewById(R.id.rc_gesture_power_textview);
        menuTextView = (TextView) rootView.findViewById(R.id.rc_gesture_menu_textview);

        // Saved pad mode, defaulting to TOUCH's name when nothing is stored; it is applied only at
        // the end of the constructor, once both pads are found.
        final SharedPreferences prefs           = JsonStorage.getPrefs(hostActivity);
        final PadModeWindow.PadMode mouseMode  = PadModeWindow.PadMode.fromValue(
                prefs.getString(
                        "pad_mode",
                        PadModeWindow.PadMode.TOUCH.name()
                )
        );

        keyPad = (KeyPadWidget) rootView.findViewById(R.id.rc_key_pad);
        // For remote connections, a click or a repeat each send one key event and a release sends
        // nothing, because the remote path never holds a key. Locally, a repeat holds the key and
        // the release lifts it.
        keyPad.setOnKeyListener(
                new KeyPadWidget.KeyPadListener() {
                    @Override
                    public void onKeyRelease(int keyCode) {
                        if (!MilinkActivity.sRemoteSelected) {
                            releaseKey(keyCode);
                        }
                    }

                    @Override
                    public void onKeyRepeat(int keyCode) {

                        if (MilinkActivity.sRemoteSelected) {
                            RemoteAccessProvider
                                    .getInstance()
                                    .sendKeyEvent(
                                            hostActivity,
                                            RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                                            keyCode);
                            vibrateForKey();
                        } else {
                            holdKey(keyCode);
                        }
                    }

                    @Override
                    public void onKeyClick(int keyCode) {
                        if (MilinkActivity.sRemoteSelected) {
                            RemoteAccessProvider
                                    .getInstance()
                                    .sendKeyEvent(
                                            hostActivity,
                                            RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                                            keyCode);
                            vibrateForKey();
                        } else {
                            pressKey(keyCode);
                        }
                    }
                }
        );

        gesturePad = (GesturePad) rootView.findViewById(R.id.rc_gesture_gesturepad);

        // Interval handed to the gesture pad for repeated slide long presses.
        gesturePad.setSlideLongPressInterval(50);
        // While the function pad is active, the power, back, home and menu buttons and their three
        // labels become INVISIBLE, which keeps their layout space. They become visible again when
        // it deactivates.
        gesturePad.setGesturePadListener(
                new GesturePad.OnFunctionPadListener() {
                    @Override
                    public void onFunctionPadActivated() {
                        setButtonsVisible(false);
                    }

                    @Override
                    public void onFunctionPadDeactivated() {
                        setButtonsVisible(true);
                    }
                }
        );

        // Direction gestures are held locally until onGestureEnd releases them, while plain
        // gesture keys are single presses.
        gesturePad.setOnGestureEventListener(
                new GesturePad.OnGestureEventListener() {
                    @Override
                    public void onGestureDirection(int keyCode) {
                        Log.i("TouchpadMiBoxUIV2", "onActionExecuteEvent, keyCode: " + keyCode);

                        if (MilinkActivity.sRemoteSelected) {
                            RemoteAccessProvider
                                    .getInstance()
                                    .sendKeyEvent(
                                            hostActivity,
                                            RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                                            keyCode);
                            vibrateForKey();
                        } else {
                            holdKey(keyCode);
                        }
                        // Recorded on the remote path too, so the end handler always clears it,
                        // though it only calls releaseKey locally.
                        pendingKeyCode = keyCode;
                    }

                    @Override
                    public void onGestureKey(int keyCode) {
                        Log.i("TouchpadMiBoxUIV2", "onActionDownAndUpEvent, keyCode2: " + keyCode);

                        if (MilinkActivity.sRemoteSelected) {
                            RemoteAccessProvider
                                    .getInstance()
                                    .sendKeyEvent(
                                            hostActivity,
                                            RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                                            keyCode);
                            vibrateForKey();
                        } else {
                            pressKey(keyCode);
                        }
                    }

                    @Override
                    public void onGestureEnd() {
                        Log.i("TouchpadMiBoxUIV2", "onActionUpEvent");
                        // For example, a swipe holding KEYCODE_DPAD_LEFT sets pendingKeyCode to
                        // 21; lifting the finger releases 21 and resets to -1. An end with no held
                        // direction finds -1 and does nothing.
                        if (pendingKeyCode != -1) {
                            if (!MilinkActivity.sRemoteSelected) {
                                releaseKey(pendingKeyCode);
                            }
                            pendingKeyCode = -1;
                        }
                    }
                });

        // The capture button and the two-finger tap below both go through takeScreenshot, so they
        // share the same checks and messages.
        screenShotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeScreenshot();
            }
        });



        // Watches raw touches only to spot an added finger; returning false leaves every event to
        // the gesture pad's own handling.
        gesturePad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // An added pointer at index 0 or 1 (the second finger) starts a capture
                        // unless the pad is a Mousepad in mouse mode; a third finger, at index 2,
                        // is ignored.
                        Log.i("TouchpadMiBoxUIV2", "onTouch, MotionEvent.ACTION_POINTER_DOWN, getActionIndex()" + event.getActionIndex());
                        // 两点截图
                        if ((!(gesturePad instanceof Mousepad) || !((Mousepad) gesturePad).getMouseMode()) &&
                                (event.getActionIndex() <= 1)) {
                            takeScreenshot();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.i("TouchpadMiBoxUIV2", "onTouch, MotionEvent.ACTION_POINTER_UP");
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }

                return false;
            }
        });

        blurBackground = (ImageView)rootView.findViewById(
                R.id.rc_gesture_blur_background
        );



        topGroup        = rootView.findViewById(R.id.gesture_top_group);
        topGroup.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }
        );
        // 这里，不加的话，当后面的View也有点击事件(例如RPDGridView中)，
        // 我们点到这个topGroup时候，也会响应点击然后反应到点到后面的ItemView上面去
        // 加上以后，我们点到这个GroupView时候，我们就获取到这个触摸Touch事件，返回true。
        // 后面其他的View就不会响应这个触摸事件了。
        topGroup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The poster group's alpha is the only record of whether posters are expanded;
        // togglePosters reads it to choose the direction.
        posterGroup     = rootView.findViewById(R.id.rc_mibox_poster_group);

        collapseImage   = (ImageView) rootView.findViewById(R.id.rc_titlebar_collapse_imageview);

        // Tapping the collapse group toggles the posters; the arrow image inside it is updated
        // when that animation ends.
        View collapseView   = rootView.findViewById(R.id.rc_titlebar_collapse_group);
        collapseView
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.e("TouchpadMiBoxUIV2", "collapseView OnClickListener");
                                togglePosters();
                            }
                        }
                );

        volumeLayout        = (ViewGroup) rootView.findViewById(R.id.volume_layout);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.rc_gesture_volume_progressbar);

        // The search view, like the buttons above, is only handed out through the slot getters
        // below; no listener is set on it here.
        searchView = rootView.findViewById(R.id.rc_gresture_mibox_v2_search_imageview);

        listenButton = (ImageView) rootView.findViewById(
                R.id.rc_gesture_listen_button
        );

        applyPadMode(mouseMode);
    }

    private ImageView listenButton;

    /**
     * 控制面板列表
     *
     */
    private PadModeWindow modePopup;

    /**
     * Each slot getter hands the base handler one of the views found in the constructor; this
     * mapping is fixed, and the mouse slot gets no view.
     */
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
        return searchView;
    }

    @Override
    public View getMouseView() {
        return null;
    }

    public ViewGroup getRootViewGroup() {
        return rootView;
    }


    /**
     * The only way to build an instance; the layout is inflated and wired straight away.
     */
    public static TouchpadMiBoxUI create(MilinkActivity activity) {
        return new TouchpadMiBoxUI(activity);
    }

    /**
     * Keeps the title so adjustPlayingTitle can fall back to it when media info disappears, then
     * displays it.
     */
    @Override
    public void showText(final String title) {
        currentTitle = title;
        setPlayInfoTitle(title, hostActivity.isConnected());

    }


    /**
     * Returns the poster callback, which feeds the background, the title and the status tips.
     */
    @Override
    public PosterManager.PosterCallback getKeyboardLayout() {
        return backgroundCallback;
    }

    @Override
    public RemoteInputPopup.VisibilityListener getControlPanel() {
        return null;
    }

    /**
     * Toggles the mode popup. The first call builds it with the saved mode and a listener that
     * applies the choice. GAMEPAD is not marked as selected there, because it opens another screen
     * instead of changing this one. Each opening rereads the mode from preferences, so the
     * highlight matches what applyPadMode last saved.
     */
    private void showModeMenu() {
        if (modePopup == null) {
            modePopup = new PadModeWindow(hostActivity);

            final SharedPreferences prefs = JsonStorage.getPrefs(hostActivity);
            final PadModeWindow.PadMode mode   = PadModeWindow.PadMode.fromValue(
                    prefs.getString(
                            "pad_mode",
                            PadModeWindow.PadMode.TOUCH.name()
                    )
            );
            modePopup.setMode(mode);

            modePopup.setListener(
                    new PadModeWindow.PadModeListener() {
                        @Override
                        public void onPadModeSelected(PadModeWindow.PadMode mode) {
                            applyPadMode(mode);
                            if (mode != PadModeWindow.PadMode.GAMEPAD) {
                                modePopup.setMode(mode);
                            }
                            modePopup.dismiss();
                        }
                    }
            );
        }
        if (!modePopup.isShowing()) {
            // Shown against the decor view at the top right, pushed down by the margin_103
            // dimension.
            final int margin    = (int) hostActivity
                    .getResources().getDimension(
                            R.dimen.margin_103
                    );
            modePopup.showAtLocation(
                    hostActivity.getWindow().getDecorView(),
                    Gravity.RIGHT | Gravity.TOP,
                    0, margin
            );

            final SharedPreferences prefs = JsonStorage.getPrefs(hostActivity);
            final PadModeWindow.PadMode mode  = PadModeWindow.PadMode.fromValue(
                    prefs.getString(
                            "pad_mode",
                            PadModeWindow.PadMode.TOUCH.name()
                    )
            );
            modePopup.setMode(mode);
        } else {
            modePopup.dismiss();
        }
    }

    /**
     * Saves every mode except GAMEPAD, so reopening restores the last on-screen pad instead of
     * launching the game pad again. TOUCH and MOUSE both show the gesture pad and differ only in
     * the mouse flag given to RcSettings and the Mousepad; KEY swaps in the key pad. Visibility
     * changes only when it differs from the target.
     */
    private void applyPadMode(PadModeWindow.PadMode mode) {
        if (mode != null && mode != PadModeWindow.PadMode.GAMEPAD) {
            JsonStorage.getPrefs(hostActivity)
                    .edit()
                    .putString("pad_mode", mode.name())
                    .commit();
        }
        switch (mode) {
            case TOUCH: {
                if (keyPad.getVisibility() != View.GONE) {
                    keyPad.setVisibility(View.GONE);
                }
                if (gesturePad.getVisibility() != View.VISIBLE) {
                    gesturePad.setVisibility(View.VISIBLE);
                }
                RcSettings.setMouseEnabled(hostActivity, false);
                setMouseMode2(false);
            } break;
            case KEY: {
                if (gesturePad.getVisibility() != View.GONE) {
                    gesturePad.setVisibility(View.GONE);
                }
                if (keyPad.getVisibility() != View.VISIBLE) {
                    keyPad.setVisibility(View.VISIBLE);
                }
                RcSettings.setMouseEnabled(hostActivity, false);
                setMouseMode2(false);
            } break;
            case MOUSE: {
                if (keyPad.getVisibility() != View.GONE) {
                    keyPad.setVisibility(View.GONE);
                }
                if (gesturePad.getVisibility() != View.VISIBLE) {
                    gesturePad.setVisibility(View.VISIBLE);
                }
                RcSettings.setMouseEnabled(hostActivity, true);
                setMouseMode2(true);
            } break;
            // GAMEPAD reports a click statistic and starts GamePadActivity, leaving pad visibility
            // and the mouse flag as they were.
            case GAMEPAD: {
                AssistantStatistics.getInstance(hostActivity).reportClickExtra("GamePad","RC2");
                Intent intent = new Intent(hostActivity, GamePadActivity.class);
                hostActivity.startActivity(intent);
            } break;
        }
    }

    /**
     * Remote connections are refused with a toast before anything else. Otherwise a selected
     * device with an address is needed; without one, a failure toast and statistic follow.
     */
    private void takeScreenshot() {
        if (MilinkActivity.sRemoteSelected) {
            Toast.makeText(hostActivity, "远程连接不支持截屏", Toast.LENGTH_SHORT).show();
            return ;
        }
        Toast.makeText(hostActivity, "正在截图...", Toast.LENGTH_SHORT).show();
        if(hostActivity.getSelectedDevice() != null && hostActivity.getSelectedDevice().address != null) {
            Log.i("TouchpadMiBoxUIV2", "mTitleUseDevice = " + titleUseDevice + " platformID = " + hostActivity.getSelectedDevice().platformId);
            // When titleUseDevice is false and the device's platformId is 204 or 601, the capture
            // is refused with a toast about video playback and a failed result is reported.
            if(titleUseDevice == false && (hostActivity.getSelectedDevice().platformId == 204 || hostActivity.getSelectedDevice().platformId == 601)) {
                Toast.makeText(hostActivity, "暂不支持截取视频播放画面", Toast.LENGTH_SHORT).show();
                AssistantStatistics.getInstance(hostActivity).reportRemoteControlResult(
                        AssistantStatistics.Result.FAIL,
                        hostActivity.getStatisticsSource()
                );
                return;
            }
            // The capture runs asynchronously and the shutter sound plays right after the request,
            // before any result comes back.
            ScreenshotHelper.captureTvScreen (
                    hostActivity,
                    hostActivity.getSelectedDevice().address,
                    hostActivity.getSelectedDevice(),
                    new ScreenshotHelper.CaptureCallback() {
                        @Override
                        public void onCaptureResult(int result, String path) {
                            Log.i("TouchpadMiBoxUIV2", "onTouch, result = " + result + " path = " + path);
                            // Result 0 stores the path, builds the popup if needed and posts the
                            // time popup. Result 10001 posts the privacy refusal toast, and any
                            // other code posts a generic failure toast. Each branch reports a
                            // success or failure statistic.
                            if (result == 0) {
                                screenshotPath = path;
                                setupPopup();
                                showTimePopup();

                                AssistantStatistics.getInstance(hostActivity).reportScreenCapture(
                                        "BannerRC",
                                        AssistantStatistics.Result.SUCC,
                                        hostActivity.getStatisticsSource()
                                );
                            } else if (result == 10001) {
                                toastHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(hostActivity, "电视页面涉及隐私禁止截屏", Toast.LENGTH_SHORT).show();
                                        AssistantStatistics.getInstance(hostActivity).reportScreenCapture(
                                                "BannerRC",
                                                AssistantStatistics.Result.FAIL,
                                                hostActivity.getStatisticsSource()
                                        );
                                    }
                                });
                            } else {
                                toastHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(hostActivity, "截取电视屏幕失败", Toast.LENGTH_SHORT).show();
                                        AssistantStatistics.getInstance(hostActivity).reportScreenCapture(
                                                "BannerRC",
                                                AssistantStatistics.Result.FAIL,
                                                hostActivity.getStatisticsSource()
                                        );
                                    }
                                });
                            }
                        }
                    }
            );
            // 播放截图声音。
            ScreenshotHelper.playScreenshotSound(hostActivity, R.raw.camera_click);
        } else {
            Toast.makeText(hostActivity, "截取电视屏幕失败，请检查设备连接设备", Toast.LENGTH_SHORT).show();
            AssistantStatistics.getInstance(hostActivity).reportScreenCapture(
                    "BannerRC",
                    AssistantStatistics.Result.FAIL,
                    hostActivity.getStatisticsSource()
            );
        }
    }

    public TextView getPlayingTitle() {
        return playingTitle;
    }
    public TextView getHomeTextView() {
        return homeTextView;
    }
    public TextView getMenuTextView() { return menuTextView; }
    public ViewGroup getVolumeLayout() {
        return volumeLayout;
    }
    public SeekBar getVolumeSeekBar() {
        return volumeSeekBar;
    }

    /**
     * Opens the scanning screen through the host's launchIntent and closes the device popup.
     */
    private void startScanning() {
        Intent scannedIntent = new Intent(hostActivity, ScanningDeviceActivity.class);
        hostActivity.launchIntent(scannedIntent);
        devicePopup.dismiss();
    }

    /**
     * Posts to the main handler, so it may be called from any thread. Type 2 replaces the text in
     * place while titleUseDevice is true. Otherwise type 0 flips to the new text and marks the
     * title as showing the device again.
     */
    public void setPlayInfoTitle(final String playTitle, final boolean connected) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("TouchpadMiBoxUIV2", "setPlayInfoTitle,isconnect:" + connected +",mTitleUseDevice:" + titleUseDevice);
                if (connected) {
                    if (titleUseDevice) {
                        setTitleText(playTitle, 2);
                    } else {
                        setTitleText(playTitle, 0);
                    }
                } else {
                    if (titleUseDevice) {
                        setTitleText(playTitle, 2);
                    } else {
                        setTitleText(playTitle, 0);
                    }
                }
            }
        });
    }

    /**
     * Types 1 and 2 replace the text at once and leave titleUseDevice alone. Type 0 marks the
     * title as the device one, and any other type (adjustPlayingTitle passes 3) marks it as media.
     * Both then flip the view and swap the text halfway through. Given the callers, a flip plays
     * only when the title switches between device and media.
     */
    private void setTitleText(final String text, final int type) {
        Log.i("TouchpadMiBoxUIV2", "text :" + text +",type :" + type + ",mTitleUseDevice :" + titleUseDevice);

        // Any flip still running is stopped before the new text is handled.
        playingTitle.clearAnimation();
        if (type == 2 || type == 1) {
            playingTitle.setText(text);
            return;
        } else if (type == 0) {
            titleUseDevice = true;
        } else {
            titleUseDevice = false;
        }

        // The pivot is half the view's current size; a 200 by 48 px title flips around 100, 24.
        float centerX = playingTitle.getWidth() / 2.0f;
        float centerY = playingTitle.getHeight() / 2.0f;

        FlipAnimation flipAnimation = new FlipAnimation(centerX, centerY, 1);
        titlePending = true;
        flipAnimation.setListener(
                new FlipAnimation.ProgressListener2() {
                    @Override
                    public void onProgress(float progress) {
                        if (titlePending && progress > 0.5f) {
                            Log.i("TouchpadMiBoxUIV2", "set playinfo in half anima ,text:" + text);
                            playingTitle.setText(text);
                            titlePending = false;
                        }
                    }
                }
        );
        // Keeps the view in the animation's final state after it ends instead of snapping back.
        flipAnimation.setFillAfter(true);
        playingTitle.startAnimation(flipAnimation);
    }

    /**
     * Last title passed to showText; restored by adjustPlayingTitle when media info goes away.
     */
    private String currentTitle;
    /**
     * True while the title shows device-side text, false while it shows a media name. It starts
     * true, so the first media name flips in.
     */
    private boolean titleUseDevice = true;

    /**
     * INVISIBLE rather than GONE, so the surrounding layout does not shift while the function pad
     * is active.
     */
    private void setButtonsVisible(boolean visible) {
        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        powerButton.setVisibility(visibility);
        backButton.setVisibility(visibility);
        homeButton.setVisibility(visibility);
        menuButton.setVisibility(visibility);
        powerTextView.setVisibility(visibility);
        homeTextView.setVisibility(visibility);
        menuTextView.setVisibility(visibility);
    }

    /**
     * Missing posters or missing media info both count as no poster: the background is cleared and
     * the title falls back. Only when both are present does the blurred background fade in.
     */
    private PosterManager.PosterCallback backgroundCallback = new PosterManager.PosterCallback() {
        @Override
        public void onPosterReady(Bitmap[] posters, MediaDetailInfo mediaDetailInfo, boolean sticky) {

            if (posters == null || mediaDetailInfo == null) {
                setBackground(posters, true, mediaDetailInfo);
            } else {
                setBackground(posters, false, mediaDetailInfo);
            }
        }

        // May be called off the main thread, so the update is posted. A null description from
        // describeStatus restores the default tips in setTipsText.
        @Override
        public void onTvStatusChanged(final JSONObject status) {
            mainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            String notice = RemoteAccessUtils.describeStatus(status);
                            Log.i("TouchpadMiBoxUIV2", "set status: " + notice);
                            setTipsText(notice);
                        }
                    }
            );
        }
    };

    /**
     * With no info, the title flips back to currentTitle only if a media name was showing. With a
     * media name, it flips from the device title (type 3), or is replaced in place if media was
     * already shown (type 1). Info whose getMediaInfo is null leaves the title unchanged.
     */
    private void adjustPlayingTitle(MediaDetailInfo info) {
        Log.i("TouchpadMiBoxUIV2", "adustPlayingTitle,mTitleUseDevice:" + titleUseDevice);
        if (info == null) {
            // 如果没有播放信息，并且没有使用播放信息，就要用设备名字
            if (!titleUseDevice) {
                Log.i("TouchpadMiBoxUIV2", "mediaDetailInfo is null");
                setTitleText(currentTitle, 0);
            }
        } else if (info.getMediaInfo() != null) {
            MediaInfo mediaInfo = info.getMediaInfo();
            Log.i("TouchpadMiBoxUIV2", "mediaInfo: " + mediaInfo);
            if (titleUseDevice) {
                setTitleText(mediaInfo.getMediaName(), 3);
            } else {
                setTitleText(mediaInfo.getMediaName(), 1);
            }
        }
    }
    /*
* 设置背景砂纸
* */
    public void setBackground(Bitmap[] posters, boolean isBlured, MediaDetailInfo mediaDetailInfo) {
        // The title is updated first, then the background is faded in or cleared. Only the second
        // poster is shown, and only when the array has more than one element; otherwise the old
        // bitmap stays while alpha goes from 0 to 1 over 1000 ms.
        Log.i("TouchpadMiBoxUIV2", "setBackground ,isdefault:" + isBlured);
        adjustPlayingTitle(mediaDetailInfo);
        if (!isBlured) {
            if (posters != null && posters.length > 1) {
                blurBackground.setImageBitmap(posters[1]);
            }

            blurBackground.setAlpha(0.0f);
            blurBackground.setVisibility(View.VISIBLE);

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator posterAnimator = ObjectAnimator.ofFloat(
                    blurBackground,
                    "alpha",
                    1.0f
            );
            posterAnimator.setDuration(1000);

            animatorSet.playTogether(posterAnimator);
            animatorSet.start();
        } else {
            blurBackground.setImageBitmap(null);
            blurBackground.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the capture popup once and keeps it, so later captures only update screenshotPath. It
     * spans the full width, its height is the margin_200 dimension, and it is created focusable.
     */
    private void setupPopup() {
        Log.i("TouchpadMiBoxUIV2", "setupPopup");
        if (popupWindow == null) {
            View contentView = LayoutInflater
                    .from(hostActivity)
                    .inflate(R.layout.popup_tvscreenshot_info, null);

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("TouchpadMiBoxUIV2", "contentView on Click Listener");
                    // The popup opens ScreenShotSubmitActivity with the path and backToPrevious
                    // set, then dismisses itself if still showing.
                    if (screenshotPath != null) {
                        Intent intent = new Intent(hostActivity, ScreenShotSubmitActivity.class);
                        intent.putExtra("file", screenshotPath);
                        intent.putExtra("backToPrevious", true);
                        hostActivity.startActivity(intent);
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                }
            });
            popupWindow = new PopupWindow(
                    contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    hostActivity.getResources().getDimensionPixelSize(R.dimen.margin_200),
                    true
            );
            // 设置背景颜色变暗
            ColorDrawable dw = new ColorDrawable(0xf25b6274);
            popupWindow.setBackgroundDrawable(dw);
        }
    }

    /**
     * A second handler on the constructing thread; capture callbacks post their toasts and the
     * popup through it.
     */
    private Handler toastHandler = new Handler();

    /**
     * Needs setupPopup to have run first, since it reads popupWindow's content view. It formats
     * the time in 12-hour style: 15:07 becomes 下午3:07, and minute 5 is padded to 05. The popup
     * appears at top center unless the host is finishing.
     */
    private void showTimePopup() {
        toastHandler.post(new Runnable() {
            @Override
            public void run() {
                Time time   = new Time();
                time.setToNow();
                int min     = time.minute;
                int hour    = time.hour;
                TextView timeTextView = (TextView) popupWindow.getContentView().findViewById(R.id.title_time_text);
                String hourPrefix   = "上午";
                if (hour > 12) {
                    hour = hour - 12;
                    hourPrefix = "下午";
                }
                String minuteString = String.valueOf(min);
                if (min < 10) {
                    minuteString = "0" + minuteString;
                }
                timeTextView.setText(hourPrefix + hour + ":" + minuteString);
                if(!hostActivity.isFinishing()) {
                    popupWindow.showAtLocation(hostActivity.getWindow().getDecorView(), Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
                } else {
                    Log.i("TouchpadMiBoxUIV2", "mActivity.isFinising()");
                }
            }
        });
    }

    /**
     * Animates three properties together over 400 ms. topGroup's y moves to the banner height when
     * expanding or the action bar height when collapsing, and the poster alpha goes to 1 or 0. The
     * tips group's y goes to margin_400, plus a third of the banner height when expanding. With
     * margin_400 at 400 px and a 300 px banner, the tips end at y 500 expanded and 400 collapsed.
     */
    public void setPostersExpanded(final boolean expand) {

        int actionBarHeight = 0;
        if (expand) {
            actionBarHeight = (int) hostActivity.getResources().getDimensionPixelSize(
                    R.dimen.mibox_rc_banner_group_height
            );
        } else {
            actionBarHeight = (int) hostActivity.getResources().getDimensionPixelSize(
                    R.dimen.miboxrc_actionbar_height
            );
        }
        float alpha = 0.0f;
        if (expand) {
            alpha = 1.0f;
        }

        int margin_400 = hostActivity.getResources().getDimensionPixelSize(R.dimen.margin_400);
        int normalMargin = margin_400;
        if (expand) {
            normalMargin += (actionBarHeight / 3);
        }

        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator movePlaceAnimator    = ObjectAnimator.ofFloat(
                topGroup,
                "y",
                actionBarHeight
        );
        ObjectAnimator posterAnimator       = ObjectAnimator.ofFloat(
                posterGroup,
                "alpha",
                alpha
        );
        
        ObjectAnimator transmitTipsAnimator = ObjectAnimator.ofFloat(
                gesturePad.getTipsGroup(),
                "y",
                normalMargin
        );

        movePlaceAnimator.setDuration(400);
        posterAnimator.setDuration(400);
        transmitTipsAnimator.setDuration(400);
        animatorSet.playTogether(
                movePlaceAnimator,
                posterAnimator,
                transmitTipsAnimator
        );
        // The poster group becomes visible at the start of an expand so its fade can be seen, and
        // is hidden only at the end of a collapse so the fade out finishes first. The arrow icon
        // is swapped when the motion ends.
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (expand) {
                    posterGroup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                collapseImage.setImageResource(expand ? R.drawable.arrow_up : R.drawable.arrow_down);
                if (!expand) {

                    collapseImage.setVisibility(View.VISIBLE);

                    posterGroup.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
    }

    /**
     * Chooses by the current alpha: below 0.5 expands. A tap during an animation therefore
     * continues or reverses it, depending on how far the fade has gone.
     */
    public void togglePosters() {
        boolean expand = false;
        if (posterGroup.getAlpha() < 0.5f) {
            expand = true;
        } else {
            expand = false;
        }

        Log.d("TouchpadMiBoxUIV3", "expandCollapsePosters expand: " + expand);
        setPostersExpanded(expand);
    }

    /**
     * Both tip getters return null when there is no gesture pad, which makes setTipsText do
     * nothing.
     */
    public TextView getFirstTipsTextView() {
        if (gesturePad != null) {
            return gesturePad.getFirstTipsTextView();
        }

        return null;
    }

    public TextView getSecondTipsTextView() {
        if (gesturePad != null) {
            return gesturePad.getSencondTipsTextView();
        }

        return null;
    }

    /**
     * A null notice restores the two default tip strings. A notice replaces the first tip and
     * hides the second, keeping its space.
     */
    public void setTipsText(String notice) {
        TextView firstTextView      = getFirstTipsTextView();
        TextView secondTextView     = getSecondTipsTextView();
        if (firstTextView != null && secondTextView != null) {
            if (notice == null) {
                firstTextView.setText(R.string.gesture_pad_orietaion_tips);
                secondTextView.setVisibility(View.VISIBLE);
                secondTextView.setText(R.string.gesture_pad_vol_tips);
            } else {
                secondTextView.setVisibility(View.INVISIBLE);
                firstTextView.setText(notice);
            }
        }
    }
    
    /**
     * Acts only when the gesture pad is a Mousepad and the given activity has a selected device,
     * passing that device's address to init. detachMousepad is its counterpart and releases the
     * Mousepad.
     */
    public void attachMousepad(MilinkActivity mActivity) {
        Log.i("mouse", "init1");
        if (gesturePad instanceof Mousepad) {
            if (mActivity.getSelectedDevice() != null) {
                ((Mousepad) gesturePad).init(mActivity, mActivity.getSelectedDevice().address);
            }
        }
    }

    public void detachMousepad(MilinkActivity mActivity) {
        if (gesturePad instanceof Mousepad) {
            ((Mousepad) gesturePad).release();
        }
    }

    /**
     * Does nothing unless the gesture pad is a Mousepad. applyPadMode calls it so mouse mode
     * follows the pad mode, and that mode also blocks the two-finger capture.
     */
    public void setMouseMode2(boolean enabled) {
        if (gesturePad instanceof Mousepad) {
            ((Mousepad) gesturePad).setMouseMode(enabled);
        }
    }
}
