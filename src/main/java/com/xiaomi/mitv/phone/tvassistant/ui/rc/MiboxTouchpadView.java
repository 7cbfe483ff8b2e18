/*
 * Builds and drives a remote-control screen whose root view hosts three interchangeable input pads
 * (gesture, track and key), a device picker popup, a pad-mode popup, a playing-title label and a
 * blurred poster background. Pad input goes one of two ways: when MilinkActivity.sRemoteSelected
 * is set, a key goes out as a single event through RemoteAccessProvider with a vibration;
 * otherwise it goes through the press, hold and release methods inherited from KeyActionHandler.
 * The chosen pad mode is kept in JsonStorage preferences under "pad_mode" and re-applied during
 * construction. Status and poster callbacks feed the tips text, the title flip animation, the
 * background fade and a lookup that can reveal a next-episode button.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.rc;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.MiboxBaseRCActivity;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.input.KeyActionHandler;
import com.xiaomi.mitv.phone.remotecontroller.input.PosterManager;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteDeviceStatus;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.flip.FlipAnimation;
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

/**
 * Instances come only from create(), because the constructor is private; all view lookups and
 * listener wiring happen once, in that constructor.
 */
public class MiboxTouchpadView extends KeyActionHandler {
    private MilinkActivity activity5;
    private View titleView;
    private BinderDevicesSelectionPopup devicePopup;
    private View emptyView;
    private ViewGroup rootView;
    private TrackPad trackPad;
    private GesturePad gesturePad;
    private KeyPadWidget keyPad;
    /**
     * Key code of the last gesture direction sent, kept so onGestureEnd can release it; -1 means
     * nothing is outstanding.
     */
    private int lastKeyCode = -1;

    private boolean pendingFlag = false;
    private String pendingText = null;

    private ImageView maskImage;
    private ImageView backButton;
    private ImageView homeButton;
    private ImageView powerButton;
    private ImageView menuButton;
    private ImageView screenShotButton;
    private ImageView devicePullDownButton;
    private TextView homeTextView;
    private TextView powerTextView;
    private TextView menuTextView;
    private String emptyText = "";

    private int mediaId = 0;
    private int mediaCollectionId = 0;
    private TextView playingTitleText;
    /**
     * Set when a flip animation starts and cleared once its text has been applied, so the new text
     * is written exactly once per flip.
     */
    private boolean titlePending = true;
    private String playingTitle;

    /**
     * Created on the thread that constructs this view, so runnables posted to it run on that
     * thread's looper; callbacks use it to reach the views.
     */
    private Handler uiHandler = new Handler();

    private ImageView listenButton;
    /**
     * Selects the title style: while true, setPlayInfoTitle only swaps the text; while false, it
     * flips back to the device text. showTitle toggles it, so it alternates between the device
     * title and the media title.
     */
    private boolean titleUseDevice = true;

    private PadModeWindow padModeWindow;
    private ViewGroup volumeLayout;
    private SeekBar volumeSeekBar;
    private ImageView blurBackground;
    private ImageView nextButton;

    @Override
    public View getBottomBar() {
        return getRootView();
    }

    private MiboxTouchpadView(MilinkActivity activity) {
        super(activity);

        activity5 = activity;
        LayoutInflater inflater = LayoutInflater.from(activity5);
        // The layout is inflated without a parent, and the root group is then looked up by id, so
        // layout params from an outer container are not applied.
        rootView = (ViewGroup) inflater.inflate(R.layout.activity_rc_gesture_mitv, null).findViewById(R.id.rc_gesture_root);

        titleView = rootView.findViewById(R.id.rc_gesture_playing_title_textview);

        maskImage = (ImageView)rootView.findViewById(R.id.rc_gesture_mask_imageview);
        // The popup is built from the mask image's context; the mask is hidden again in the
        // dismiss listener below.
        devicePopup = new BinderDevicesSelectionPopup(maskImage.getContext());
        devicePopup.getAddIconView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanningDevice();
            }
        });

        devicePopup.getAddTextView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openScanningDevice();
            }
        });

        // Connects only when the tapped item has a device with a non-zero server port and version
        // code and is not already selected, so tapping the current device leaves the popup open.
        devicePopup.setDeviceItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceItemAdapter.DeviceListItem listItem = (DeviceItemAdapter.DeviceListItem)
                        parent.getAdapter().getItem(position);

                if (listItem instanceof DeviceItemAdapter.DeviceListItem) {
                    DeviceItemAdapter.RemoteDeviceItem deviceItem;
                    deviceItem = (DeviceItemAdapter.RemoteDeviceItem) listItem;
                    // The item's name is what gets passed on as the device identifier to
                    // onDeviceSelected and to the log.
                    String deviceVersion = deviceItem.getName();
                    ParcelDeviceData device = deviceItem.getDevice();
                    if (device != null && device.serverPort!= 0
                            && device.versionCode!= 0 && !deviceItem.isSelected()) {
                        Log.i("TouchpadMiBoxUIV2", "connect to " + deviceVersion);
                        if(activity5 instanceof MiboxBaseRCActivity){
                            ((MiboxBaseRCActivity) activity5).onDeviceSelected(deviceVersion);
                        }
                        activity5.connectByDevice(device);
                        devicePopup.dismiss();
                    }
                }
            }
        });

        // devicePullDownButton is assigned later in this constructor, which is fine because a
        // dismiss can only happen after construction finishes.
        devicePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                devicePullDownButton.setImageResource(R.drawable.device_pull_down_icon);
                maskImage.setVisibility(View.INVISIBLE);
            }
        });

        playingTitleText = (TextView) titleView;

        ImageView devicePanelButton = (ImageView) rootView.findViewById(R.id.rc_gresture_mibox_v2_device_imageview);
        devicePanelButton.setImageResource(R.drawable.btn_mibox_rc_x_v4);

        // The panel button leaves the screen by delegating to the activity's back handling.
        devicePanelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity5.onBackPressed();
            }
        });

        playingTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        devicePullDownButton = (ImageView) rootView.findViewById(R.id.rc_gesture_device_pull_down_textview);
        devicePullDownButton.setVisibility(View.INVISIBLE);
        devicePullDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageView moreButton = (ImageView) rootView.findViewById(R.id.rc_gresture_mibox_v2_content_imageview);
        moreButton.setOnClickListener(new OnClickListener() {
            public void onClick (View v) {
                Intent intent = new Intent(activity5, SettingsActivity.class);
                activity5.startActivity(intent);
            }
        });

        ImageView joyStickButton = (ImageView) rootView.findViewById(R.id.rc_gresture_mibox_v2_joystick_imageview);

        joyStickButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleModePopup();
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

        keyPad = (KeyPadWidget) rootView.findViewById(R.id.rc_key_pad);
        // Release is only forwarded in local mode; in remote mode each click or repeat already
        // went out as one complete key event, so there is nothing to release.
        keyPad.setOnKeyListener(new KeyPadWidget.KeyPadListener() {
            @Override
            public void onKeyRelease(int keyCode) {
                if (!MilinkActivity.sRemoteSelected) {
                    releaseKey(keyCode);
                }
            }

            @Override
            public void onKeyRepeat(int keyCode) {
                if (MilinkActivity.sRemoteSelected) {
                    RemoteAccessProvider.getInstance().sendKeyEvent(activity5, RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                            keyCode);
                    vibrateForKey();
                } else {
                    holdKey(keyCode);
                }
            }

            @Override
            public void onKeyClick(int keyCode) {
                if (MilinkActivity.sRemoteSelected) {
                    RemoteAccessProvider.getInstance().sendKeyEvent(activity5, RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                            keyCode);
                    vibrateForKey();
                } else {
                    pressKey(keyCode);
                }
            }
        });

        trackPad = (TrackPad) rootView.findViewById(R.id.rc_gesture_trackpad);
        trackPad.setLongClickable(false);

        // The track pad's keys are held locally and never released in this class; in remote mode
        // each one is a single sent event.
        trackPad.setOnKeyListener(new TrackPad.KeyListener() {
            @Override
            public void onKey(int keyCode) {
                if (MilinkActivity.sRemoteSelected) {
                    RemoteAccessProvider.getInstance().sendKeyEvent(activity5, RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                            keyCode);
                    vibrateForKey();
                } else {
                    holdKey(keyCode);
                }
            }
        });

        gesturePad = (GesturePad) rootView.findViewById(R.id.rc_gesture_gesturepad);
        gesturePad.setSlideLongPressInterval(50);
        // While the function pad is active, the four control buttons are hidden with INVISIBLE,
        // which keeps their layout space so the pad does not shift.
        gesturePad.setGesturePadListener(new GesturePad.OnFunctionPadListener() {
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
            public void onGestureEnd() {
                Log.i("TouchpadMiBoxUIV2", "onActionUpEvent");
                // The key is released only in local mode, because in remote mode
                // onGestureDirection sent a single event; the sentinel is reset in both modes.
                if (lastKeyCode != -1) {
                    if (!MilinkActivity.sRemoteSelected) {
                        releaseKey(lastKeyCode);
                    }
                    lastKeyCode = -1;
                }
            }


            @Override
            public void onGestureKey(int keyCode2) {
                Log.i("TouchpadMiBoxUIV2", "onActionDownAndUpEvent, keyCode2: " + keyCode2);
                if (MilinkActivity.sRemoteSelected) {
                    RemoteAccessProvider.getInstance().sendKeyEvent(activity5, RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                            keyCode2);
                    vibrateForKey();
                } else {
                    pressKey(keyCode2);
                }
            }

            // In local mode the direction is held until onGestureEnd releases it; the code is
            // stored in both modes so the end handler can clear it.
            @Override
            public void onGestureDirection(int keyCode) {
                Log.i("TouchpadMiBoxUIV2", "onActionExecuteEvent, keyCode: " + keyCode);
                if (MilinkActivity.sRemoteSelected) {
                RemoteAccessProvider.getInstance().sendKeyEvent(activity5, RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                        keyCode);
                vibrateForKey();
            } else {
                holdKey(keyCode);
            }
                lastKeyCode = keyCode;
            }
        });

        // applyPadMode must run after keyPad, trackPad and gesturePad are looked up above, since
        // it changes their visibility; a missing preference falls back to TOUCH.
        String modeName = JsonStorage.getPrefs(activity5).getString("pad_mode" , PadModeWindow.PadMode.TOUCH.name());
        applyPadMode(PadModeWindow.PadMode.fromValue(modeName));

        gesturePad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking with ACTION_MASK strips the pointer index bits, so secondary-finger down
                // and up events match the POINTER cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Log.i("TouchpadMiBoxUIV2", "onTouch, MotionEvent.ACTION_POINTER_DOWN, getActionIndex()" + event.getActionIndex());
                        boolean shouldInterceptForDrag = false;
                        if(gesturePad instanceof  Mousepad) {
                            boolean mouseMode = ((Mousepad) gesturePad).getMouseMode();
                            if(mouseMode && event.getActionIndex() > 1) {
                                shouldInterceptForDrag = true;
                            }
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        Log.i("TouchpadMiBoxUIV2", "onTouch, MotionEvent.ACTION_POINTER_UP");
                        break;
                }

            // Returning false leaves the event unconsumed, so the gesture pad's own touch handling
            // still runs.
            return false;
            }
        });

        volumeLayout = (ViewGroup) rootView.findViewById(R.id.volume_layout);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.rc_gesture_volume_progressbar);
        blurBackground = (ImageView)rootView.findViewById(R.id.rc_gesture_blur_background);
        bindListenButton();
    }

    /**
     * Toggles the pad-mode popup: it is created lazily on first use, then each call either shows
     * it or dismisses it if it is already visible.
     */
    private void toggleModePopup(){
        if(padModeWindow==null){
            padModeWindow = new PadModeWindow(activity5);

            String modeName = JsonStorage.getPrefs(activity5).getString("pad_mode" , PadModeWindow.PadMode.TOUCH.name());
            PadModeWindow.PadMode mode = PadModeWindow.PadMode.fromValue(modeName);
            padModeWindow.setMode(mode);
            // Selecting GAMEPAD launches a separate activity without storing or marking the mode,
            // so the popup keeps highlighting the previously stored mode.
            padModeWindow.setListener(new PadModeWindow.PadModeListener(){
                @Override
                public void onPadModeSelected(PadModeWindow.PadMode mode) {
                    applyPadMode(mode);
                    if (mode != PadModeWindow.PadMode.GAMEPAD) {
                        padModeWindow.setMode(mode);
                    }
                    padModeWindow.dismiss();
                }
            });
        }
        if(!padModeWindow.isShowing()){
            // The popup is anchored to the window's top-right corner, pushed down by the
            // margin_103 dimension.
            int offsetY = (int)activity5.getResources().getDimension(R.dimen.margin_103);
            padModeWindow.showAtLocation(activity5.getWindow().getDecorView(),Gravity.RIGHT | Gravity.TOP, 0, offsetY);
            // The stored mode is re-read on every show, so the highlight follows changes made
            // through applyPadMode since the popup was built.
            String modeName = JsonStorage.getPrefs(activity5).getString("pad_mode" , PadModeWindow.PadMode.TOUCH.name());
            PadModeWindow.PadMode mode = PadModeWindow.PadMode.fromValue(modeName);
            padModeWindow.setMode(mode);
        }else{
            padModeWindow.dismiss();
        }
    }

    /**
     * Makes one pad visible and hides the others, then syncs the mouse setting. For example,
     * TRACKPAD hides the key and gesture pads, shows the track pad and turns mouse off. GAMEPAD
     * only reports a statistic and opens GamePadActivity, leaving the pads as they were.
     */
    private void applyPadMode(PadModeWindow.PadMode padMode){
        // GAMEPAD is never written to the preference, so the next launch restores the last
        // on-screen pad instead of reopening the gamepad.
        if(padMode != null && padMode != PadModeWindow.PadMode.GAMEPAD) {
            JsonStorage.getPrefs(activity5).edit().putString("pad_mode", padMode.name()).commit();
        }
        switch (padMode) {
            case MOUSE:
                if(keyPad.getVisibility() != View.GONE) {
                    keyPad.setVisibility(View.GONE);
                }
                if(trackPad.getVisibility() != View.GONE) {
                    trackPad.setVisibility(View.GONE);
                }
                if(gesturePad.getVisibility() != View.VISIBLE) {
                    gesturePad.setVisibility(View.VISIBLE);
                }
                // MOUSE is the only mode that turns the mouse on, both in RcSettings and on the
                // gesture pad when it is a Mousepad; all other pad modes switch it off.
                RcSettings.setMouseEnabled(activity5, true);
                setMouseMode3(true);
                break;
            case TOUCH:
                if(keyPad.getVisibility() != View.GONE) {
                    keyPad.setVisibility(View.GONE);
                }
                if(trackPad.getVisibility() != View.GONE) {
                    trackPad.setVisibility(View.GONE);
                }
                if(gesturePad.getVisibility() != View.VISIBLE) {
                    gesturePad.setVisibility(View.VISIBLE);
                }
                RcSettings.setMouseEnabled(activity5, false);
                setMouseMode3(false);
                break;
            case TRACKPAD:
                if(keyPad.getVisibility() != View.GONE) {
                    keyPad.setVisibility(View.GONE);
                }
                if(gesturePad.getVisibility() != View.GONE) {
                    gesturePad.setVisibility(View.GONE);
                }
                if(trackPad.getVisibility() != View.VISIBLE) {
                    trackPad.setVisibility(View.VISIBLE);
                }
                RcSettings.setMouseEnabled(activity5, false);
                setMouseMode3(false);
                break;
            case KEY:
                if(gesturePad.getVisibility() != View.GONE) {
                    gesturePad.setVisibility(View.GONE);
                }
                if(trackPad.getVisibility() != View.GONE) {
                    trackPad.setVisibility(View.GONE);
                }
                if(keyPad.getVisibility() != View.VISIBLE) {
                    keyPad.setVisibility(View.VISIBLE);
                }
                RcSettings.setMouseEnabled(activity5, false);
                setMouseMode3(false);
                break;
            case GAMEPAD:
                    AssistantStatistics.getInstance(activity5).reportClickExtra("GamePad","RC2");

                    Intent intent = new Intent(activity5, GamePadActivity.class);
                    activity5.startActivity(intent);
                    break;
        }
    }

    public ViewGroup getVolumeLayout(){
        return volumeLayout;
    }

    public SeekBar getVolumeSeekBar(){
        return volumeSeekBar;
    }

    /**
     * The device popup is dismissed after the scanning activity is started, so the picker is not
     * showing when the user returns.
     */
    private void openScanningDevice() {
        Intent intent = new Intent(activity5, ScanningDeviceActivity.class);
        activity5.startActivity(intent);
        devicePopup.dismiss();
    }

    public static MiboxTouchpadView create(MilinkActivity activity) {
        return new MiboxTouchpadView(activity);
    }

    @Override
    public void showText(String text) {
        // The text is kept in playingTitle so adjustPlayingTitle can flip back to it later, when
        // no media details are available.
        playingTitle = text;
        setPlayInfoTitle(text, activity5.isConnected());
    }

    /**
     * The accessor views below return whatever field the code names, even where it does not match
     * the method's name: listen, back, home, power and menu buttons in turn.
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
        // emptyView is not assigned anywhere in this class, so this returns null.
        return emptyView;
    }

    @Override
    public View getMouseView() {
        return null;
    }

    public View getScreenShotButton() {
        return screenShotButton;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    @Override
    public PosterManager.PosterCallback getKeyboardLayout() {
        // Hands out the poster and status callback defined below, through which the screen
        // receives posters and TV status.
        return statusCallback;
    }

    @Override
    public RemoteInputPopup.VisibilityListener getControlPanel() {
        return null;
    }

    /**
     * Posted to uiHandler so it can be called from any thread. The connected flag is only logged:
     * either way the type is 2 (text swap) while titleUseDevice is true, and 0 (flip back to
     * device text) otherwise.
     */
    public  void setPlayInfoTitle(final String  text,final boolean connected){
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("TouchpadMiBoxUIV2", "setPlayInfoTitle,isconnect:" + connected + ",mTitleUseDevice:" + titleUseDevice);
                if (connected) {
                    if (titleUseDevice) {
                        showTitle(text , 2);
                    } else {
                        showTitle(text , 0);
                    }
                } else {
                    if (titleUseDevice) {
                        showTitle(text, 2);
                    } else {
                        showTitle(text, 0);
                    }
                }
            }
        });
    }


    /**
     * Types 1 and 2 set the text at once; any other type runs a flip. Type 0 sets titleUseDevice
     * to true, and any other flip type (3 here) sets it to false. For example, media details
     * arriving with the flag true give type 3, a flip to the media name, and the flag becomes
     * false.
     */
    private void showTitle(final String text,int type){
        Log.i("TouchpadMiBoxUIV2", "text :" + text +",type :" + type + ",mTitleUseDevice :" + titleUseDevice );
        // Cancels any running flip first; if that flip had not passed its midpoint, its text is
        // never applied, and titlePending is reset below for the new one.
        playingTitleText.clearAnimation();
        if (type==2 || type == 1){
            playingTitleText.setText(text);
        }else{
            if (type==0){
                titleUseDevice = true ;
            }else{
                titleUseDevice = false ;
            }
            // Pivot at the label's centre, measured now; before layout both sizes are 0.
            float centerX = playingTitleText.getWidth() / 2.0f;
            float centerY = playingTitleText.getHeight() / 2.0f;
            FlipAnimation flipAnimation = new FlipAnimation(centerX, centerY,1);
            titlePending = true;
            flipAnimation.setListener(new FlipAnimation.ProgressListener2() {

                @Override
                public void onProgress(float progress) {
                    // The text swaps once progress passes 0.5, the point where the label is turned
                    // edge-on, so the change is not visible.
                    if (titlePending && progress > 0.5f) {
                        Log.i("TouchpadMiBoxUIV2", "set playinfo in half anima ,text:" + text);
                        playingTitleText.setText(text);
                        titlePending = false;
                    }
                }
            });
            // Fill-after keeps the label in its end state rather than snapping back when the
            // animation ends.
            flipAnimation.setFillAfter(true);
            playingTitleText.startAnimation(flipAnimation);
        }
    }

    private void setControlButtonsVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        powerButton.setVisibility(visibility);
        backButton.setVisibility(visibility);
        homeButton.setVisibility(visibility);
        menuButton.setVisibility(visibility);
    }

    private PosterManager.PosterCallback statusCallback = new PosterManager.PosterCallback() {
        @Override
        public void onPosterReady(Bitmap[] bitmap,  MediaDetailInfo mediaDetailInfo,boolean isDefault) {
            // The poster counts as default unless both the bitmaps and the details are non-null;
            // the callback's own isDefault argument is not used.
            if(bitmap != null && mediaDetailInfo != null) {
                setBackground(bitmap, false,mediaDetailInfo);
            }else{
                setBackground(bitmap, true,mediaDetailInfo);
            }
        }
        @Override
        public void onTvStatusChanged(final JSONObject status) {
            // Status may arrive off the UI thread, so all parsing and view updates are posted to
            // uiHandler.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String statusText = RemoteAccessUtils.describeStatus(status);
                    Log.i("TouchpadMiBoxUIV2", "set status: " + statusText);
                    RemoteDeviceStatus devStatus = RemoteDeviceStatus.fromJson(status);
                    // An event with the media name is recorded only when the status is 1 and the
                    // extra name is non-empty.
                    if (devStatus != null && devStatus.getDeviceStatus() == 1 && devStatus.getExtraName() != null && !devStatus.getExtraName().isEmpty()) {
                        Map<String, String> eventData = new HashMap<String, String>();
                        eventData.put("MediaName", devStatus.getExtraName());
                        com.xiaomi.d.a.b_2.a("RCPlay", "MediaName", eventData);
                    }
                    setTipsText(statusText);
                    checkNextEpisode(status);
                }
            });
        }
    };

    /**
     * With no details, the title flips back to playingTitle only if it currently shows the media
     * title. With media info, the first call flips to the media name (type 3) and later calls swap
     * the text in place (type 1).
     */
    private void adjustPlayingTitle(MediaDetailInfo mediaDetailInfo ){
        Log.i("TouchpadMiBoxUIV2", "adustPlayingTitle,mTitleUseDevice:" + titleUseDevice );
        if(mediaDetailInfo == null){
            if (!titleUseDevice) {
                Log.i("TouchpadMiBoxUIV2", "mediaDetailInfo is null");
                showTitle(playingTitle,0);
            }
        }else{
            if (mediaDetailInfo.getMediaInfo() != null) {
                MediaInfo mediaInfo = mediaDetailInfo.getMediaInfo();
                Log.i("TouchpadMiBoxUIV2", "mediaInfo: " + mediaInfo);
                if (titleUseDevice) {
                    showTitle(mediaInfo.getMediaName(), 3);
                } else {
                    showTitle(mediaInfo.getMediaName(), 1);
                }
            }
        }
    }

    /**
     * The lookup runs only for status 1 with a non-zero media id; the ids are stored first, then a
     * request built from the operator, id and collection id runs asynchronously.
     */
    private void checkNextEpisode(JSONObject data) {
        RemoteDeviceStatus devStatus = RemoteDeviceStatus.fromJson(data);
        if (devStatus == null) {
            return;
        }
        int status = devStatus.getDeviceStatus();
        Log.i("EpisodeCheck", "checkPlayingInfo");

        if(status != 1 || devStatus.getMediaId() == 0){
            Log.i("EpisodeCheck", "checkPlayingInfo same id");
        }else {
            mediaId = devStatus.getMediaId();
            mediaCollectionId = devStatus.getMediaCi();
            new UrlRequestTask(activity5, String.format("http://media-api.example/media/next/ep?ott=%d&id=%d&ci=%d", devStatus.getOperator(), devStatus.getMediaId(), devStatus.getMediaCi()), new UrlRequestTask.ResultCallback() {
                @Override
                public void onResponse(int code, String data) {
                    // Empty responses are ignored, and parse failures are printed and swallowed,
                    // so in either case the next button keeps its current state.
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject json = new JSONObject(data);
                            JSONObject jsonVideoInfo = json.getJSONObject("data");
                            VideoInfo videoInfo = VideoInfo.parseDetail(jsonVideoInfo);
                            Log.i("EpisodeCheck", "checkPlayingInfo showNextButton");
                            showNextButton(videoInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).executeAsync();
        }
    }

    /**
     * The VideoInfo is stored as the button's tag for whoever handles its click. Any other
     * category hides the button, and so does an exception, such as a null category.
     */
    private void showNextButton(VideoInfo videoInfo){
        try {
            if (videoInfo.getCategory().equals("电视剧")) {
                nextButton.setTag(videoInfo);
                nextButton.setVisibility(View.VISIBLE);
                Log.i("EpisodeCheck", "checkPlayingInfo show");
            } else {
                nextButton.setVisibility(View.GONE);
            }
        }catch (Exception e){
            Log.i("EpisodeCheck", "checkPlayingInfo hide");
            nextButton.setVisibility(View.GONE);
        }
    }

    /**
     * The title is adjusted before the background for both default and real posters. Only the
     * second bitmap is used; with fewer than two, the previous image stays but still fades in from
     * alpha 0 to 1 over 1000 ms.
     */
    public void setBackground(Bitmap[] bitmaps,boolean isDefault,MediaDetailInfo mediaDetailInfo) {
        Log.i("TouchpadMiBoxUIV2", "setBackground ,isdefault:" + isDefault);
        adjustPlayingTitle(mediaDetailInfo);
        if(!isDefault) {
            if(bitmaps != null && bitmaps.length > 1) {
                blurBackground.setImageBitmap(bitmaps[1]);
            }
            blurBackground.setAlpha(0f);
            blurBackground.setVisibility(View.VISIBLE);

            AnimatorSet set = new AnimatorSet();
            ObjectAnimator blurAnimator = ObjectAnimator.ofFloat(blurBackground, "alpha", 1f);
            blurAnimator.setDuration(1000);

            set.playTogether(blurAnimator);
            set.start();
        }else{
            // The bitmap is cleared as well as hidden, so a later fade-in with too few bitmaps
            // starts from an empty image.
            blurBackground.setImageBitmap(null);
            blurBackground.setVisibility(View.INVISIBLE);
        }
    }

    public TextView getFirstTipsView() {
        return gesturePad != null ? gesturePad.getFirstTipsTextView() : null;
    }

    public TextView getSecondTipsView() {
        return gesturePad != null ? gesturePad.getSencondTipsTextView() : null;
    }

    /**
     * Does nothing while either tips view is unavailable. A null status restores both default
     * hints; a non-null status replaces the first line and hides the second.
     */
    public void setTipsText(String statusText) {
        TextView firstTipsTextView = getFirstTipsView();
        TextView secondTipsTextView = getSecondTipsView();

        if (firstTipsTextView == null || secondTipsTextView == null) {
            return;
        }

        if (statusText == null) {
            firstTipsTextView.setText(R.string.gesture_pad_orietaion_tips);
            secondTipsTextView.setVisibility(View.VISIBLE);
            secondTipsTextView.setText(R.string.gesture_pad_vol_tips);
        } else {
            secondTipsTextView.setVisibility(View.INVISIBLE);
            firstTipsTextView.setText(statusText);
        }
    }

    /**
     * Mouse setup needs both a Mousepad gesture pad and a selected device, whose address is passed
     * to init; otherwise it is skipped.
     */
    public void attachMouse(MilinkActivity activity) {
        if(gesturePad instanceof Mousepad && activity.getSelectedDevice() != null) {
            ((Mousepad) gesturePad).init(activity, activity.getSelectedDevice().address);
        }
    }

    public void detachMouse(MilinkActivity activity) {
        if(gesturePad instanceof Mousepad) {
            ((Mousepad) gesturePad).release();
        }
    }

    /**
     * Only has effect when the gesture pad is a Mousepad; applyPadMode calls it on every
     * non-gamepad switch.
     */
    public void setMouseMode3(boolean mode){
        if(gesturePad instanceof Mousepad) {
            ((Mousepad) gesturePad).setMouseMode(mode);
        }
    }

    private void bindListenButton() {
        listenButton = (ImageView) rootView.findViewById(R.id.rc_gesture_listen_button);
    }
}
