/*
 * Mirrors the connected TV's screen on the phone and sends touches on the image back to it.
 * ReverseProjectionManager delivers frames to onFrame, which copies each one into the ImageView,
 * while SensorMappingManager is pointed at the selected device's address. resetProjection is the
 * single place that starts or tears down a session. It is queued through scheduleReset from
 * onRestart, from onMessage, and from connectByIntent when the wanted device is already connected.
 * A started session posts message 2, which polls the server and then sends message 1 to begin
 * projection. Touches are scaled by displayMatrix from local pixels to the remote screen size.
 */
package com.xiaomi.mitv.phone.remotecontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.remotecontroller.phone.ReverseProjectionManager;
import com.evlerio.remotecontroller.phone.SensorMappingManager;
import com.fenrerex.assistant.tools.R;
import com.xiaomi.mitv.phone.remotecontroller.ui.RCLoadingViewV2;

public class ProjectActivity extends MilinkActivity implements ReverseProjectionManager.FrameListener,
        MilinkActivity.MessageCallback {

    private ImageView projectionImage;
    private RCLoadingViewV2 loadingView;
    /**
     * Scale from local to remote pixels; null when both screens report the same size, so touches
     * are sent unchanged.
     */
    private Matrix displayMatrix;
    private ViewGroup rootLayout;
    private TextView hintText;

    /**
     * Address of the device now projected; resetProjection skips a restart while it is unchanged
     * and clears it on every teardown.
     */
    private String currentProject;
    /**
     * Mac from the intent; when null, resetProjection accepts any connected device.
     */
    private String validMac;

    private SensorMappingManager projectionSession = null;
    private ReverseProjectionManager projectionPresenter = null;
    private boolean isLoading = false;
    /**
     * Copy currently shown in the ImageView, kept so it can be recycled when the next frame
     * replaces it or the activity is destroyed.
     */
    private Bitmap lastBitmap = null;

    private Handler projectHandler = new Handler() {
        // Message 1 starts projection only if the device is still connected; if the link dropped
        // while polling, the spinner is replaced by the disconnect hint. For message 2, each retry
        // is a fresh message 100 ms later, and the loop ends with onDestroy's
        // removeCallbacksAndMessages.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (isConnected()) {
                        projectionPresenter.startProjection();
                        Log.i("ProjectActivity", "start projection");
                        break;
                    }
                    hideLoading();
                    showHint(R.string.projection_failed_for_disconnect);
                    break;
                case 2:
                    // poll until the projection is ready, then start it
                    if (projectionPresenter.isServerReady()) {
                        Message startMessage = Message.obtain();
                        startMessage.what = 1;
                        projectHandler.sendMessage(startMessage);
                    } else {
                        Message retryMessage = Message.obtain();
                        retryMessage.what = 2;
                        projectHandler.sendMessageDelayed(retryMessage, 100);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private Runnable resetRunnable = new Runnable() {
        @Override
        public void run() {
            resetProjection();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("ProjectActivity", "onCreate");
        setContentView(com.xiaomi.mitv.phone.tvassistant.R.layout.activity_rc_projection);
        projectionPresenter = new ReverseProjectionManager(this);
        // The presenter is started at once, but projection itself begins only after
        // resetProjection and the ready poll; the session is timestamped when the natural screen
        // orientation is portrait.
        projectionPresenter.start();
        projectionSession = new SensorMappingManager(this);
        projectionSession.setTimestamped(isPortrait());
        bindViews();
        setMessageCallback((MilinkActivity.MessageCallback) this);
        if (getLinkHelper() != null) {
            // The shared link helper is suspended while this screen is shown, and the screen is
            // kept on for viewing.
            getLinkHelper().suspend();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onRestart() {
        Log.i("ProjectActivity", "onRestart");
        super.onRestart();
        // The reset comes back after onStop tore the stream down.
        scheduleReset();
    }

    @Override
    protected void onStop() {
        Log.i("ProjectActivity", "onStop");
        super.onStop();
        // The image is cleared and sending stops while hidden; currentProject is left as it was.
        projectionPresenter.stopProjection();
        projectionImage.setImageBitmap(null);
        projectionSession.stopSending();
    }

    @Override
    protected void onDestroy() {
        Log.i("ProjectActivity", "onDestroy");
        super.onDestroy();
        // Pending messages are removed before the presenter stops, so no queued poll or start
        // reaches it afterwards.
        projectHandler.removeCallbacksAndMessages(null);
        projectionPresenter.stop();
        if (lastBitmap != null) {
            lastBitmap.recycle();
        }
    }

    @Override
    protected void connectByIntent() {
        // As in the remote screen, the intent's "mac" is selected when nothing is connected or a
        // different device is connected; only when the wanted device is already connected is a
        // reset queued here.
        boolean needConnect = true;
        getConnection();
        if (!isConnected()) {
            validMac = getIntent().getStringExtra("mac");
            setDeviceSelected(validMac, true);
        } else {
            validMac = getIntent().getStringExtra("mac");
            if (validMac != null && !validMac.equals(getConnectedMac())) {
                Log.d("ProjectActivity", "current connect invalid ,connect mac:" + validMac);
                setDeviceSelected(validMac, true);
            } else {
                needConnect = false;
            }
            if (!needConnect) {
                scheduleReset();
            }
        }

    }

    @Override
    protected String getActivityName() {
        return "ProjectActivity";
    }

    @Override
    public void onFrame(final Bitmap frame) {
        // Runs on projectHandler's thread. A null frame is ignored. Otherwise the frame is copied
        // with an identity matrix and shown, the previously shown copy is recycled only after it
        // has been replaced, and the first frame hides the spinner.
        projectHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.i("ProjectActivity", "receive picture:" + String.valueOf(frame));
                if (frame != null) {
                    Matrix matrix = new Matrix();
                    Bitmap actual = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(),
                            frame.getHeight(),
                            matrix, true);

                    projectionImage.setImageBitmap(actual);
                    if (lastBitmap != null) {
                        lastBitmap.recycle();
                    }
                    lastBitmap = actual;
                    hideLoading();
                }
            }
        });
    }

    @Override
    public void onMessage(String name) {
        // Every connection message leads to a reset; resetProjection decides whether anything
        // actually changes.
        Log.i("ProjectActivity", "connectname is :" + name);
        scheduleReset();
    }

    private void bindViews() {
        // The spinner and hint are added in code, centred in the root layout, and the spinner
        // starts hidden.
        projectionImage = (ImageView) findViewById(com.xiaomi.mitv.phone.tvassistant.R.id.projection_imageview);
        projectionImage.requestFocus();
        projectionImage.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return dispatchTouch(event);
            }
        });

        RelativeLayout.LayoutParams loadingParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        loadingParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView = new RCLoadingViewV2(this);
        loadingView.setLayoutParams(loadingParams);
        loadingView.setVisibility(View.GONE);
        rootLayout = (ViewGroup) findViewById(com.xiaomi.mitv.phone.tvassistant.R.id.rc_projection_root);
        rootLayout.addView(loadingView, loadingParams);

        hintText = new TextView(this);
        hintText.setTextAppearance(this, R.style.app_detail_info_content_textstyle);
        RelativeLayout.LayoutParams hintParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(hintText, hintParams);
    }

    /**
     * The event is copied before transforming, so the original passed to the view is not altered.
     * It returns true whenever a connection exists, even if sending throws AirkanException, which
     * is only logged, and false without one.
     */
    public boolean dispatchTouch(MotionEvent event) {
        boolean handled = false;
        if (getConnection() != null) {
            try {
                if (displayMatrix != null) {
                    MotionEvent rotated = MotionEvent.obtain(event);
                    rotated.transform(displayMatrix);
                    getConnection().sendTouchEvent(rotated, "");
                } else {
                    getConnection().sendTouchEvent(event, "");
                }
            } catch (AirkanException e) {
                Log.e("ProjectActivity", "ontouch error :" + e.getMessage());
            }
            handled = true;

        } else {
            Log.i("ProjectActivity", "getConnection() is null");
        }
        return handled;
    }

    /**
     * The remote size is parsed from the selected device's url. Example: local 1080x1920 and
     * remote 1920x1080 give ratios 1.777 and 0.5625, so a touch at (540, 960) is sent as (960,
     * 540). When not connected, the previous matrix is kept.
     */
    private void updateDisplayScale() {
        if (isConnected()) {
            MdnsExtraData extra = new MdnsExtraData();
            extra.parseExtraData(getSelectedDevice().url);
            int targetHeight = extra.getScreenHeight();
            int targetWidth = extra.getScreenWidth();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            Log.i("ProjectActivity",
                    "local screen=" + metrics.widthPixels + "x" + metrics.heightPixels
                            + ", remote screen=" + targetWidth + "x" + targetHeight);

            if (targetWidth != metrics.widthPixels || targetHeight != metrics.heightPixels) {
                float hRatio = (float) targetWidth / metrics.widthPixels;
                float vRatio = (float) targetHeight / metrics.heightPixels;
                displayMatrix = new Matrix();
                displayMatrix.setScale(hRatio, vRatio);
            } else {
                displayMatrix = null;
            }
        }
    }

    private void showLoading() {
        if (!isLoading) {
            // isLoading keeps repeated calls from restarting the spinner, and any earlier hint is
            // cleared while loading.
            loadingView.showWithMessage(getResources().getString(R.string.loading_hint));
            isLoading = true;
            hintText.setText("");
        }
    }

    private void hideLoading() {
        if (isLoading) {
            loadingView.hide();
            isLoading = false;
        }
    }

    private void showHint(final int resId) {
        hintText.setText(resId);
    }

    private void scheduleReset() {
        // Removing before posting means several triggers in one pass of the message queue collapse
        // into a single reset.
        projectHandler.removeCallbacks(resetRunnable);
        projectHandler.post(resetRunnable);
    }

    private void resetProjection() {
        // Connected to the wanted mac, or to any device if validMac is null: a new address
        // restarts the stream, and the same address is left running. A different mac, or no
        // connection, stops everything, clears currentProject and shows the disconnect hint.
        Log.i("ProjectActivity", "reset Projection");
        if (isConnected()) {
            String cur_mac = getSelectedDevice().mac;
            if (cur_mac != null && (validMac == null || validMac.equals(cur_mac))) {
                if (currentProject != null && currentProject.equals(getSelectedDevice().address)) {
                    Log.i("ProjectActivity", "current project need not reset");
                } else {
                    currentProject = getSelectedDevice().address;
                    showLoading();
                    updateDisplayScale();
                    // Sending is stopped before the server IP changes so the old stream ends
                    // before the new target is set; message 2 then polls until the presenter's
                    // server is ready.
                    projectionSession.stopSending();
                    projectionSession.setServerIp(getSelectedDevice().address);
                    projectionSession.startSending();
                    projectionPresenter.setController(getConnection());
                    Message message = Message.obtain();
                    message.what = 2;
                    projectHandler.sendMessage(message);
                }

            } else {
                Log.i("ProjectActivity", "current connect is invalid,mvalidMac :" + validMac
                        + ",connect mac:" + getSelectedDevice().mac);
                projectionPresenter.stopProjection();
                projectionImage.setImageBitmap(null);
                projectionSession.stopSending();
                currentProject = null;
                hideLoading();
                showHint(R.string.projection_failed_for_disconnect);
            }
        } else {
            projectionPresenter.stopProjection();
            projectionImage.setImageBitmap(null);
            projectionSession.stopSending();
            currentProject = null;
            hideLoading();
            showHint(R.string.projection_failed_for_disconnect);
            Log.i("ProjectActivity", "airkan is not connect");
        }
    }

    /**
     * ROTATION_90 and ROTATION_270 are the odd rotation values, so swapping width and height gives
     * the natural orientation's size. Example: a 1080x1920 phone turned sideways reports
     * 1920x1080, the swap restores 1080x1920, and the method returns true.
     */
    private boolean isPortrait() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (rotation % 2 != 0) {
            int temp = width;
            width = height;
            height = temp;
        }
        return height > width;
    }
}
