/*
 * Builds a remote-control panel from the keyguard_rc layout: four buttons, a GesturePad and a blur
 * background, with the base class's view getters mapped onto these widgets. Gestures on the pad
 * become key events, sent through RemoteAccessProvider when MilinkActivity.sRemoteSelected is set
 * and otherwise through the inherited press, hold and release methods; lastKeyCode pairs a held
 * direction with its release at gesture end. A second finger on the pad asks ScreenshotHelper to
 * capture the TV screen, and on success a popup shows the capture time and opens the image when
 * tapped. TV status updates from the PosterCallback are posted to the main handler and shown as
 * tip text on the pad.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.rc;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.input.KeyActionHandler;
import com.xiaomi.mitv.phone.remotecontroller.input.PosterManager;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.remotecontroller.ui.GesturePad;
import com.xiaomi.mitv.phone.remotecontroller.ui.remoteinput.RemoteInputPopup;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.util.ScreenshotHelper;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;

import org.json.JSONObject;

public class TouchpadMiBoxView extends KeyActionHandler {
    private MilinkActivity activity2;
    private ViewGroup rootView;
    private ImageView backButton, homeButton, powerButton, menuButton, blurBackground;
    private View placeholderView;

    private GesturePad touchPad;
    /**
     * INVALID_POINTER_ID (-1) serves as the "no key held" value; onGestureDirection sets it and
     * onGestureEnd resets it.
     */
    private int lastKeyCode = MotionEvent.INVALID_POINTER_ID;
    private String deviceName;
    private boolean recording = false;
    private PopupWindow popupWindow;
    /**
     * Written by the capture callback and read when the popup is tapped.
     */
    private String screenshotPath = null;
    private boolean enabled = true;
    /**
     * A Handler built with no arguments binds to the looper of the thread that runs the
     * constructor, where field initializers run.
     */
    private Handler mainHandler = new Handler();
    /**
     * Picks the title type in setPlayInfoTitle and, when false, blocks screenshots for platform
     * ids 204 and 601.
     */
    private boolean titleUseDevice = true;

    /**
     * Status can arrive on any thread, so the text is built and set inside a runnable posted to
     * mainHandler.
     */
    private PosterManager.PosterCallback statusListener = new PosterManager.PosterCallback() {

        @Override
        public void onPosterReady(Bitmap[] bmp, MediaDetailInfo info, boolean success) {
        }

        @Override
        public void onTvStatusChanged(final JSONObject json) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String text = RemoteAccessUtils.describeStatus(json);
                    Log.i("TouchpadMiBoxUIV2", "set status: " + text);
                    setTipsText(text);
                }
            });
        }

    };

    @Override
    public RemoteInputPopup.VisibilityListener getControlPanel() {
        return null;
    }

    /**
     * The base class gets this panel's status listener through this slot.
     */
    @Override
    public PosterManager.PosterCallback getKeyboardLayout() {
        return statusListener;
    }

    /**
     * Stores the name and refreshes the title with the activity's current connection state.
     */
    @Override
    public void showText(String deviceName) {
        this.deviceName = deviceName;
        setPlayInfoTitle(deviceName, activity2.isConnected());
    }

    @Override
    public View getMouseView() {
        return null;
    }

    @Override
    public View getInputView() {
        return null;
    }

    /**
     * The bottom-bar slot receives the whole inflated root.
     */
    @Override
    public View getBottomBar() {
        return getRootView();
    }

    /**
     * The button slots map as follows: number pad to back, direction to home, menu to power,
     * volume to menu.
     */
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

    /**
     * A second handler on the constructing thread's looper; capture results and showPopup post
     * their UI work to it.
     */
    private Handler toastHandler = new Handler();

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Private so that instances come from create; the layout is inflated without a parent, and the
     * caller attaches getRootView.
     */
    private TouchpadMiBoxView(MilinkActivity activity) {
        super(activity);
        activity2 = activity;
        rootView = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.keyguard_rc, null);
        backButton = (ImageView) rootView.findViewById(R.id.keyguard_rc_back);
        homeButton = (ImageView) rootView.findViewById(R.id.keyguard_rc_home);
        powerButton = (ImageView) rootView.findViewById(R.id.keyguard_rc_onoff);
        menuButton = (ImageView) rootView.findViewById(R.id.keyguard_rc_menu);
        touchPad = (GesturePad) rootView.findViewById(R.id.keyguard_rc_touch_pad);
        touchPad.setSlideLongPressInterval(50);
        // The four buttons are hidden while the pad's function mode is active and shown again when
        // it ends.
        touchPad.setGesturePadListener(new GesturePad.OnFunctionPadListener() {

            @Override
            public void onFunctionPadActivated() {
                setControlsVisible(false);
            }

            @Override
            public void onFunctionPadDeactivated() {
                setControlsVisible(true);
            }
        });

        touchPad.setOnGestureEventListener(new GesturePad.OnGestureEventListener() {

            // Releases a key only if a direction was held, and only on the local path, because the
            // remote path sent a single key event; the held-key marker is cleared either way.
            @Override
            public void onGestureEnd() {
                Log.i("TouchpadMiBoxUIV2", "onActionUpEvent");
                if (lastKeyCode != MotionEvent.INVALID_POINTER_ID) {
                    if (!MilinkActivity.sRemoteSelected) {
                        releaseKey(lastKeyCode);
                    }
                    lastKeyCode = MotionEvent.INVALID_POINTER_ID;
                }
            }


            // Keys that need no hold: the remote path sends one key event and vibrates, and the
            // local path presses the key.
            @Override
            public void onGestureKey(int keycode) {
                Log.i("TouchpadMiBoxUIV2", "onActionDownAndUpEvent, keyCode2: " + keycode);
                if (MilinkActivity.sRemoteSelected) {
                    RemoteAccessProvider.getInstance().sendKeyEvent(
                            activity2,
                            RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                            keycode);
                    vibrateForKey();
                } else {
                    pressKey(keycode);
                }
            }

            // Directions are held on the local path, and the key code is kept so that onGestureEnd
            // can release it.
            @Override
            public void onGestureDirection(int keycode) {
                Log.i("TouchpadMiBoxUIV2", "onActionExecuteEvent, keyCode: " + keycode);
                if (MilinkActivity.sRemoteSelected) {
                    RemoteAccessProvider.getInstance().sendKeyEvent(
                            activity2,
                            RcSettings.deviceKey(MilinkActivity.sRemoteDevice),
                            keycode);
                    vibrateForKey();
                } else {
                    holdKey(keycode);
                }
                lastKeyCode = keycode;
            }
        });

        // Returns false, so the GesturePad still receives every event after this listener has seen
        // it.
        touchPad.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        Log.i("TouchpadMiBoxUIV2", "onTouch, MotionEvent.ACTION_POINTER_DOWN, getActionIndex()" + event.getActionIndex());
                        // Action index 1 is the second finger of a two-finger touch, so it starts
                        // a capture; a third finger, at index 2, is ignored.
                        if (event.getActionIndex() <= 1) {
                            // With no selected device or no address, only a failure toast is
                            // shown.
                            if (activity2.getSelectedDevice() != null && activity2.getSelectedDevice().address != null) {
                                Log.i("TouchpadMiBoxUIV2", "mTitleUseDevice = " + titleUseDevice + " platformID = " + activity2.getSelectedDevice().platformId);

                                if (!titleUseDevice && (activity2.getSelectedDevice().platformId == 204 || activity2.getSelectedDevice().platformId == 601)) {
                                    Toast.makeText(activity2, "暂不支持截取视频播放画面", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The capture runs asynchronously; code 0 carries the saved
                                    // file path, and any other code leads to a toast.
                                    ScreenshotHelper.captureTvScreen(activity2, activity2.getSelectedDevice().address, activity2.getSelectedDevice(), new ScreenshotHelper.CaptureCallback() {

                                        @Override
                                        public void onCaptureResult(int code, String path) {
                                            Log.i("TouchpadMiBoxUIV2", "onTouch, code = " + code + " path = " + path);
                                            if (code == 0) {
                                                screenshotPath = path;
                                                // setupPopup must come first, because showPopup
                                                // dereferences popupWindow.
                                                setupPopup();
                                                showPopup();
                                                AssistantStatistics.getInstance(activity2).reportScreenCapture("Tool", AssistantStatistics.Result.SUCC, activity2.getDeviceKey());
                                            } else if (code == 10001) {
                                                toastHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(activity2, "电视页面涉及隐私禁止截屏", Toast.LENGTH_SHORT).show();
                                                        AssistantStatistics.getInstance(activity2).reportScreenCapture("Tool", AssistantStatistics.Result.FAIL, activity2.getDeviceKey());
                                                    }
                                                });
                                            } else {
                                                toastHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(activity2, "截取电视屏幕失败", Toast.LENGTH_SHORT).show();
                                                        AssistantStatistics.getInstance(activity2).reportScreenCapture("Tool", AssistantStatistics.Result.FAIL, activity2.getDeviceKey());
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // The shutter sound plays as soon as the request is made,
                                    // before any result arrives.
                                    ScreenshotHelper.playScreenshotSound(activity2, R.raw.camera_click);
                                }
                            } else {
                                Toast.makeText(activity2, "截取电视屏幕失败，请检查设备连接设备", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                        break;
                    case MotionEvent.ACTION_POINTER_UP: {
                        Log.i("TouchpadMiBoxUIV2", "onTouch, MotionEvent.ACTION_POINTER_UP");
                        break;
                    }
                    default:
                        break;
                }

                return false;
            }
        });

        blurBackground = (ImageView) rootView.findViewById(R.id.rc_gesture_blur_background);
    }

    public static TouchpadMiBoxView create(MilinkActivity activity) {
        return new TouchpadMiBoxView(activity);
    }

    /**
     * The work is posted to mainHandler; isConnect is only logged, since both branches pick type 2
     * when titleUseDevice is true and 0 otherwise.
     */
    public void setPlayInfoTitle(final String deviceName, final boolean isConnect) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i("TouchpadMiBoxUIV2", "setPlayInfoTitle,isconnect:" + isConnect + ",mTitleUseDevice:" + titleUseDevice);

                if (isConnect) {
                    if (titleUseDevice) {
                        updateTitle(deviceName, 2);
                    } else {
                        updateTitle(deviceName, 0);
                    }
                } else {
                    if (titleUseDevice) {
                        updateTitle(deviceName, 2);
                    } else {
                        updateTitle(deviceName, 0);
                    }
                }
            }
        });
    }

    private void updateTitle(final String deviceName, final int type) {
    }

    private void setControlsVisible(boolean visible) {
        // INVISIBLE keeps the buttons' layout space, so the pad does not resize while they are
        // hidden.
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        powerButton.setVisibility(visibility);
        backButton.setVisibility(visibility);
        homeButton.setVisibility(visibility);
        menuButton.setVisibility(visibility);
    }

    /**
     * The popup is built once and reused for later captures; the third PopupWindow argument makes
     * it focusable, and its height comes from the margin_200 dimension.
     */
    private void setupPopup() {
        Log.i("TouchpadMiBoxUIV2", "setupPopup");
        if (popupWindow == null) {
            View contentView = LayoutInflater.from(activity2).inflate(R.layout.popup_tvscreenshot_info, null);

            contentView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log.i("TouchpadMiBoxUIV2", "contentView on Click Listener");
                    // Opens the file URI as image/png in an external viewer and dismisses the
                    // popup.
                    if (screenshotPath != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        Uri uri = Uri.parse("file://" + screenshotPath);
                        intent.setDataAndType(uri, "image/png");
                        activity2.startActivity(intent);
                        if (popupWindow != null && popupWindow.isShowing()) {
                            popupWindow.dismiss();
                        }
                    }
                }
            });

            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, activity2.getResources().getDimensionPixelSize(R.dimen.margin_200), true);
            ColorDrawable dw = new ColorDrawable(0xf25b6274);
            popupWindow.setBackgroundDrawable(dw);
        }
    }

    /**
     * Shows a 12-hour time with a prefix: hour 14 and minute 5 give the afternoon prefix and
     * "2:05", and 9:30 keeps the morning prefix.
     */
    private void showPopup() {
        toastHandler.post(new Runnable() {
            @Override
            public void run() {
                Time time = new Time();
                time.setToNow();
                int minute = time.minute;
                int hour = time.hour;
                TextView timeText = (TextView) popupWindow.getContentView().findViewById(R.id.title_time_text);
                String timeFix = "上午";
                if (hour > 12) {
                    timeFix = "下午";
                    hour = hour - 12;
                }
                String minuteStr = String.valueOf(minute);
                if (minute < 10) {
                    timeText.setText(timeFix + hour + ":0" + minuteStr);
                } else {
                    timeText.setText(timeFix + hour + ":" + minuteStr);
                }

                // The popup is not attached while the activity is finishing, because its window is
                // going away.
                if (!activity2.isFinishing()) {
                    popupWindow.showAtLocation(activity2.getWindow().getDecorView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                } else {
                    Log.i("TouchpadMiBoxUIV2", "mActivity.isFinising()");
                }
            }
        });
    }

    /**
     * Both tip getters return null while touchPad is null.
     */
    public TextView getFirstTipsView() {
        TextView textView = null;
        if (touchPad != null) {
            textView = touchPad.getFirstTipsTextView();
        }
        return textView;
    }

    public TextView getSecondTipsView() {
        TextView textView = null;
        if (touchPad != null) {
            textView = touchPad.getSencondTipsTextView();
        }
        return textView;
    }

    /**
     * Null restores the two default tips; other text replaces the first tip and hides the second.
     * Nothing changes unless both views exist.
     */
    public void setTipsText(String text) {
        TextView tipsTextView = getFirstTipsView();
        TextView tipsTextView2 = getSecondTipsView();
        if (tipsTextView != null && tipsTextView2 != null) {
            if (text == null) {
                tipsTextView2.setVisibility(View.VISIBLE);
                tipsTextView.setText(R.string.gesture_pad_orietaion_tips);
                tipsTextView2.setText(R.string.gesture_pad_vol_tips);
            } else {
                tipsTextView2.setVisibility(View.INVISIBLE);
                tipsTextView.setText(text);
            }
        }
    }
}
