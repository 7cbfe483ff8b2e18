/*
 * Base activity that relays device-connection events from MilinkActivity and keeps a floating
 * bottom bar in step with connection, playback and hotspot state. Device selection happens through
 * a popup. onCreate registers its own wrappers with the superclass through super.setX calls, and
 * it overrides the same setters so that subclass listeners are stored and called after the wrapper
 * has updated the bar. Offline devices are woken and retried every five seconds by mWolRunnable,
 * and remote devices are polled every thirty seconds while the activity runs. A control connection
 * to a device with a new name starts a MilinkOperationManager that sends soft AP credentials
 * derived from the phone's device id, and volume keys are sent to the TV while the phone ringer is
 * held silent.
 */
package com.xiaomi.mitv.assistantcommon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;
import com.xiaomi.mitv.rpc.Callback2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.MilinkOperationManager;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.input.PosterManager;
import com.xiaomi.mitv.phone.remotecontroller.keyevent.RCKeyEventManager;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.tvassistant.ApManagementUtils;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.FloatingBottomBarPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.NoConnectedDevicePopup;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UdtConnectListener itself: onCreate registers this object with the superclass, and
 * onStatusChanged forwards each event to any subclass listener before doing its own work.
 */
public abstract class CheckConnectingMilinkActivity extends MilinkActivity implements UDTClientManagerImpl.UdtConnectListener {

    private static final String TAG = "CheckConnMilinkActivity";

    /**
     * Static, so every instance and every subclass shares it. loadSoftApInfo appends a
     * digest-derived suffix to this prefix once per process, guarded by mLoadedSoftAPInfo.
     */
    protected static String mSoftAPSSID = "ShenQi_";
    /**
     * Replaced by loadSoftApInfo with an eight-character password; sendSoftApInfo sends it
     * together with the SSID.
     */
    protected static String mSoftAPPassword = "12345678";
    /**
     * isSoftApConfigured compares this with the text of WifiConfiguration.allowedKeyManagement, a
     * BitSet whose toString lists the set bits in braces, so "{1}" matches only when bit 1 alone
     * is set.
     */
    protected static String mSoftAPSecType = "{1}";
    /**
     * Set once loadSoftApInfo has built the credentials, so later calls return early instead of
     * appending the suffix to the SSID a second time.
     */
    protected static boolean mLoadedSoftAPInfo = false;
    /**
     * Last device name for which show2 ran. Because it is static, onDestroy of any instance clears
     * it for all of them.
     */
    protected static String mCurrentDeviceName = null;

    /**
     * True from onResume in remote mode until onPause; the 30-second remote poll in
     * queryRemoteStatus stops rescheduling once this is false.
     */
    private boolean mIsActivityRunning = false;
    private boolean mIsActivityLoaded = false;
    /**
     * Created lazily by show2 and finalized and cleared in onDestroy.
     */
    private MilinkOperationManager mOperationManager = null;
    private WolManager mWolManager = new WolManager();
    /**
     * Remaining wake-on-LAN attempts, used by mWolRunnable. scheduleReconnect reloads it, and
     * selecting a device in the popup sets it to zero.
     */
    private int mWolQueryCount = 30;
    /**
     * Created while the activity is constructed on the main thread, so every posted runnable runs
     * there and may touch views.
     */
    private Handler mHandler = new Handler();
    private FloatingBottomBarPopup mFloatingBottomBarPopup;
    private NoConnectedDevicePopup mDevicePopupView;
    /**
     * Posters are disabled at creation; requests come from connection-name changes, control
     * connections and refreshPoster.
     */
    private PosterManager mPosterManager;

    /**
     * These fields hold subclass listeners stored by the overridden setters. Each wrapper
     * registered in onCreate updates the bar first and then calls the matching field if it is
     * non-null.
     */
    private AirkanClient.IntCallback mLoadListener;
    private AirkanClient.DeviceUpdateCallback mConnectListener;
    private UDTClientManagerImpl.UdtConnectListener mUdtStatusListener;
    private AirkanClient.DeviceListListener mDeviceListListener;
    private AirkanClient.DeviceSelectionListener mBinderSelectionListener;
    private MilinkActivity.MessageCallback mAirkanIdChangeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosterManager = new PosterManager(CheckConnectingMilinkActivity.this);
        mPosterManager.setPosterEnabled(false);
        mFloatingBottomBarPopup = new FloatingBottomBarPopup(CheckConnectingMilinkActivity.this);
        mFloatingBottomBarPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // An empty string, not null, so the equals check in onStatusChanged differs for the first
        // device seen and show2 runs.
        mCurrentDeviceName = new String();
        // Tapping the connect icon toggles the device popup. An open popup is dismissed; otherwise
        // checkConnectedDevice(false) builds a fresh popup and asks the device manager to refresh
        // its binders.
        mFloatingBottomBarPopup.getConnectIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDevicePopupView != null && mDevicePopupView.isShowing()) {
                    mDevicePopupView.dismiss();
                } else {
                    Log.i(TAG, "getDeviceConnectedImageView on Click Listener 11");
                    checkConnectedDevice(false);
                    if (getDeviceManager() != null) {
                        Log.i(TAG, "getDeviceConnectedImageView on Click Listener 22");
                        getDeviceManager().refreshBinders(true);
                    }
                }
            }
        });
        // Tapping the title opens the remote control screen for the selected device by name, with
        // the ir flag false. When nothing is selected it behaves like the connect icon.
        mFloatingBottomBarPopup.getTitleGroup().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.i(TAG, "title group on Click Listener");
                ParcelDeviceData device = getSelectedDevice();
                if (device != null) {
                    Intent intent = new Intent("com.xiaomi.mitv.phone.tvassistant.startrc.ACTION");
                    intent.putExtra("name", device.name);
                    intent.putExtra("ir", false);
                    launchIntentWithAnimation(intent);
                } else if (mDevicePopupView != null && mDevicePopupView.isShowing()) {
                    mDevicePopupView.dismiss();
                } else {
                    checkConnectedDevice(false);
                    if (getDeviceManager() != null) {
                        getDeviceManager().refreshBinders(true);
                    }
                }
            }
        });
        // Dismissing the bar also dismisses the device popup, so the popup does not stay open once
        // the bar is gone.
        mFloatingBottomBarPopup.setOnDismissListener(new PopupWindow.OnDismissListener(){

            @Override
            public void onDismiss() {
                if (mDevicePopupView != null && mDevicePopupView.isShowing()) {
                    mDevicePopupView.dismiss();
                }
            }
        });

        // super is used for every registration here because this class overrides these setters to
        // store subclass listeners. Calling this.setX would only fill those fields, and the
        // wrappers would never reach the superclass.
        super.setDeviceSelectionListener(mBinderListener);
        // Called when the connected device name changes. It reports statistics, builds the soft AP
        // credentials and redraws the bar. A non-empty name then requests a poster and an empty
        // one cancels pending poster work, and only after that are the subclass listener and
        // onConnectedNameChanged told.
        super.setMessageCallback(new MilinkActivity.MessageCallback() {
            @Override
            public void onMessage(String s) {
                Log.e(TAG, "onAirkanConnectedDeviceChanged: " + " connected name: " + s + " " + System.currentTimeMillis());
                ParcelDeviceData device = getSelectedDevice();
                if (device != null) {
                    AssistantStatistics.getAppVersion().reportRemoteControl(device.miVersion, String.valueOf(device.platformId));
                }

                // Builds the soft AP credentials on the first name change; the mLoadedSoftAPInfo
                // guard turns later calls into early returns.
                loadSoftApInfo();
                hide();
                if (!TextUtils.isEmpty(s)) {
                    if (mPosterManager != null) {
                        mPosterManager.requestPoster(mediaInfoCallback);
                    }
                } else {
                    if (mPosterManager != null) {
                        mPosterManager.cancelPending();
                    }
                }
                if (mAirkanIdChangeListener != null) {
                    mAirkanIdChangeListener.onMessage(s);
                }
                onConnectedNameChanged(s);
            }
        });

        // Receives the loaded binder count. hide redraws the bar before the subclass listener sees
        // the code.
        super.setIntListener(new AirkanClient.IntCallback() {
            @Override
            public void onCode(int code) {
                Log.e(TAG, "onLoadLocalBinderDone: " + " bindercount: " + code + " " + System.currentTimeMillis());
                hide();
                if (mLoadListener != null) {
                    mLoadListener.onCode(code);
                }

            }
        });
        // Connection-progress wrapper: it updates the bar and then forwards. Null devices are
        // neither shown nor forwarded.
        super.setDeviceUpdateCallback(new AirkanClient.DeviceUpdateCallback() {
            @Override
            public void onDeviceUpdate(ParcelDeviceData device) {
                Log.i(TAG, "TAG Start connect : " + device);
                if (device != null) {
                    if (mFloatingBottomBarPopup != null) {
                        mFloatingBottomBarPopup.setDeviceName(device.name);
                        mFloatingBottomBarPopup.setRemoteConnected(false);
                        // Status 50 is set when an attempt starts. onDeviceStatusChanged later
                        // replaces it with 52 for status 0 or with 51 for status 1.
                        mFloatingBottomBarPopup.setStatus(50);
                        mFloatingBottomBarPopup.updateStatus();
                    }
                    if (mConnectListener != null) {
                        mConnectListener.onDeviceUpdate(device);
                    }
                }
            }

            @Override
            public void onDeviceStatusChanged(ParcelDeviceData device, int status, int errorType, boolean stopConnectDevice) {
                Log.i(TAG, "TAG End connect : " + device);
                if (device != null) {
                    // Any other status value leaves the previous bar status in place, but remote
                    // mode is still cleared on the bar and the bar is redrawn.
                    if (status == 0) {
                        if (mFloatingBottomBarPopup != null)
                            mFloatingBottomBarPopup.setStatus(52);
                        Log.i(TAG, "TAG End connect success");
                    } else if (status == 1) {
                        if (mFloatingBottomBarPopup != null)
                            mFloatingBottomBarPopup.setStatus(51);
                        Log.i(TAG, "TAG End connect failed");
                    }
                    if (mFloatingBottomBarPopup != null) {
                        mFloatingBottomBarPopup.setRemoteConnected(false);
                        mFloatingBottomBarPopup.updateStatus();
                    }
                    if (mConnectListener != null) {
                        mConnectListener.onDeviceStatusChanged(device, status, errorType, stopConnectDevice);
                    }
                }
            }
        });
        // Registers this activity as the UDT status listener; see onStatusChanged.
        super.setUdtConnectListener(this);
        // The device list is forwarded unchanged, with no bar update.
        super.setDeviceListListener(new AirkanClient.DeviceListListener() {
            @Override
            public void onDeviceListChanged(List<ParcelDeviceData> deviceList) {
                if (mDeviceListListener != null) {
                    mDeviceListListener.onDeviceListChanged(deviceList);
                }

            }
        });
    }

    /**
     * When returning in remote mode, restores the remote display and restarts polling. When remote
     * mode is not selected, it resets the shared static remote device and status.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (MilinkActivity.sRemoteSelected) {
            if (mFloatingBottomBarPopup != null) {
                mFloatingBottomBarPopup.setRemoteConnected(true);
                mFloatingBottomBarPopup.setConnectedHint(MilinkActivity.sRemoteStatus);
                mFloatingBottomBarPopup.setStatus(4);
                mFloatingBottomBarPopup.updateStatus();
            }
            mIsActivityRunning = true;
            // Restarts the 30-second polling loop, which stopped rescheduling while
            // mIsActivityRunning was false.
            queryRemoteStatus();
        } else {
            MilinkActivity.sRemoteDevice = null;
            MilinkActivity.sRemoteStatus = "";
            MilinkActivity.sRemoteSelected = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the remote poll from rescheduling; a fetch that is already posted still runs its
        // check and then does nothing.
        mIsActivityRunning = false;
    }

    /**
     * Lets subclasses ask for the current poster again; the result arrives through
     * mediaInfoCallback on the main thread.
     */
    protected void refreshPoster() {
        if (mPosterManager != null) {
            mPosterManager.requestPoster(mediaInfoCallback);
        }
    }

    /**
     * Hook for subclasses. It is called last in the connection-name callback with the new name,
     * which may be empty.
     */
    protected void onConnectedNameChanged(String s) {

    }

    /**
     * Each overridden setter only stores the subclass listener. The superclass keeps the wrapper
     * installed in onCreate, so a later call replaces just the forwarding target.
     */
    @Override
    public void setIntListener(AirkanClient.IntCallback listener) {
        this.mLoadListener = listener;
    }

    @Override
    public void setDeviceUpdateCallback(AirkanClient.DeviceUpdateCallback listener) {
        this.mConnectListener = listener;
    }

    @Override
    public void setUdtConnectListener(UDTClientManagerImpl.UdtConnectListener listener) {
        this.mUdtStatusListener = listener;
    }

    @Override
    public void setDeviceListListener(AirkanClient.DeviceListListener listener) {
        this.mDeviceListListener = listener;
    }

    @Override
    public void setDeviceSelectionListener(AirkanClient.DeviceSelectionListener listener) {
        this.mBinderSelectionListener = listener;
    }

    @Override
    public void setMessageCallback(MilinkActivity.MessageCallback listener) {
        this.mAirkanIdChangeListener = listener;
    }

    /**
     * The bar is shown each time the window gains focus, only for screens whose applyDarkStatusBar
     * returns true; showBottomFloatingBar skips it if it is already showing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            if (applyDarkStatusBar()) {
                showBottomFloatingBar();
            }
        }
    }

    /**
     * Subclasses return false to keep both the bottom bar and the device popup from appearing;
     * checkConnectedDevice and showBottomFloatingBar both test it.
     */
    protected boolean applyDarkStatusBar() {
        return true;
    }

    /**
     * On every start, installs a listener that maps hotspot switching states to bar statuses 104,
     * 106 and 105. Any other state leaves the bar unchanged and skips the redraw.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ApManagementHolder.getApManagementUtils(CheckConnectingMilinkActivity.this).setSwitchListener(new ApManagementUtils.SwitchListener() {
            @Override
            public void onSwitchStatus(int result, String bssid, String ssid) {
                Log.e(TAG, "updateStatus ApStatusListener onResult = " + result + " bssid: " + bssid + " ssid: " + ssid);
                if (mFloatingBottomBarPopup != null) {
                    boolean needNotify = true;
                    if (result == ApManagementUtils.STATE_CONNECTING) {
                        mFloatingBottomBarPopup.setStatus(104);
                    } else if (result == ApManagementUtils.STATE_SWITCH_FAILED || result == ApManagementUtils.STATE_ERROR) {
                        mFloatingBottomBarPopup.setStatus(106);
                    } else if (result == ApManagementUtils.STATE_CONNECTED) {
                        mFloatingBottomBarPopup.setStatus(105);
                    } else {
                        needNotify = false;
                    }
                    if (needNotify) {
                        mFloatingBottomBarPopup.updateStatus();
                    }
                }
            }
        });
    }

    /**
     * The subclass listener is told first, even when no device is selected. The rest runs only for
     * a control connection that is up and whose ip equals the selected device's address converted
     * by TypeConverter.ipToInt. For example, an event from any other ip only logs the selected
     * address.
     */
    @Override
    public void onStatusChanged(boolean isCtrl, boolean connStatus, int ip) {
        Log.i(TAG, "onStatusChanged,is ctrl :" + isCtrl + " ,connect status :" + connStatus + ",ip :" + ip);
        if (mUdtStatusListener != null) {
            mUdtStatusListener.onStatusChanged(isCtrl, connStatus, ip);
        }
        ParcelDeviceData device = getSelectedDevice();
        if (device == null) {
            Log.i(TAG, " airkan is not connect in udt status change");
            return;
        }

        if (isCtrl && connStatus && TypeConverter.ipToInt(device.address) == ip) {
            // For session codes of 32 or more, the device's bluetooth MAC is requested and cached
            // with saveBinderName under the device MAC. A cached value skips the request, and a
            // failed request is ignored.
            if (AssistantDelegate.getExistingInstance().getSessionCode() >= 32) {
                final String key = device.mac;
                if (getDeviceManager().loadBinderName(key) == null) {
                    AssistantDelegate.getExistingInstance().getUdtManager().getSocialRequest().getBluetoothMac().respond(AssistantDelegate.getExistingInstance().getUdtManager().getRemoteTarget(), new Callback2() {
                        @Override
                        public void onSuccess(String s, byte[] bytes) {
                            try {
                                // Expects a JSON object with a bluetooth_mac string. A parse error
                                // or missing key is printed, and nothing is stored.
                                JSONObject obj = new JSONObject(s);
                                String bluetoothMac = obj.getString("bluetooth_mac");
                                getDeviceManager().saveBinderName(key, bluetoothMac);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int i, String s) {

                        }
                    });
                }
            }

            // The poster request is posted to the main-thread handler rather than made directly
            // inside this status callback.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "requestBitmap in onStatusChanged");
                    if (mPosterManager != null) {
                        mPosterManager.requestPoster(mediaInfoCallback);
                    }
                }
            });
            Log.e(TAG, "mCurrentDeviceName: " + mCurrentDeviceName + " data.mName = " + device.name);
            // show2 runs once per change of device name. A reconnect of the same device only
            // repeats the poster request, while a different name starts or pauses the operation
            // manager and records the new name.
            if (!device.name.equals(mCurrentDeviceName)) {
                show2();
                mCurrentDeviceName = device.name;
            }

        } else {
            Log.i(TAG, "current udt connect ip is " + device.address);
        }

    }

    /**
     * Poster results are handed to the main thread before the bar or the application controller is
     * touched. A null mediaInfo is treated as nothing playing, whatever the bitmaps are.
     */
    private PosterManager.PosterCallback mediaInfoCallback = new PosterManager.PosterCallback() {

        @Override
        public void onPosterReady(final Bitmap[] bitmap, final MediaDetailInfo mediaInfo, boolean isLocked) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.e(TAG, "onBitmapResult :" + "(bitmaps == null)" + (bitmap == null) + "(mediainfo == null):" + (mediaInfo == null));
                    // With media info, the controller is told that playback started and the bar
                    // shows the media name with status 60. Without it, playback ends, the title is
                    // cleared and hide recomputes the connection status.
                    if (mediaInfo != null) {
                        ((AssistantCommonApplication) getApplication()).getController().onVideoPlayingStart(CheckConnectingMilinkActivity.this.getSelectedDevice(), mediaInfo);
                        if (mFloatingBottomBarPopup != null) {
                            mFloatingBottomBarPopup.setPlayingTitle(mediaInfo.getMediaInfo().getMediaName());
                            mFloatingBottomBarPopup.setStatus(60);
                            mFloatingBottomBarPopup.updateStatus();
                        }
                    } else {
                        ((AssistantCommonApplication) getApplication()).getController().onVideoPlayingEnd();
                        if (mFloatingBottomBarPopup != null) {
                            mFloatingBottomBarPopup.setPlayingTitle("");
                        }
                        hide();
                    }
                }
            });

        }

        // TV status updates are ignored here.
        @Override
        public void onTvStatusChanged(JSONObject jsonObject) {
        }
    };

    /**
     * Returns true only when a device is already selected. Otherwise it shows the device popup as
     * a side effect, when applyDarkStatusBar allows, and returns false.
     */
    public boolean isDeviceConnected() {
        return checkConnectedDevice(true);
    }

    /**
     * Poster listeners and the operation manager are released and the bar is dismissed before
     * super.onDestroy runs.
     */
    @Override
    protected void onDestroy() {
        if (mPosterManager != null) {
            mPosterManager.unregisterListeners();
            mPosterManager = null;
        }

        if (mOperationManager != null) {
            mOperationManager.finalize();
            mOperationManager = null;
        }

        // mCurrentDeviceName is static, so this clears the name for every instance;
        // getCurrentDeviceName then returns an empty string.
        mCurrentDeviceName = null;
        hideBottomFloatingBar();
        super.onDestroy();
    }

    /**
     * Starts the wake-on-LAN retry loop. The first attempt runs five seconds later, and each
     * attempt reposts itself until the counter or the selection stops it.
     */
    @Override
    protected void scheduleReconnect(int leftCount) {
        mWolQueryCount = leftCount;
        mHandler.postDelayed(mWolRunnable, 5 * 1000);
    }

    /**
     * Each run tries to select targetMac and decrements the counter while nothing is selected.
     * With a count of 5, attempts run at 5, 10, 15, 20 and 25 seconds; the run at 30 seconds finds
     * 0, sets status 1 if still unselected and redraws through hide. An exception from
     * setDeviceSelected ends the loop without reposting.
     */
    private Runnable mWolRunnable = new Runnable() {
        @Override
        public void run() {

            if (getSelectedDevice() == null && targetMac != null && mWolQueryCount > 0) {
                try {
                    setDeviceSelected(targetMac, true);
                    mHandler.postDelayed(mWolRunnable, 5 * 1000);
                    mWolQueryCount--;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Zeroing here means a later run, before scheduleReconnect reloads the count, also
                // takes this branch.
                mWolQueryCount = 0;
                if (getSelectedDevice() == null) {
                    mFloatingBottomBarPopup.setStatus(1);
                }
                hide();

            }

        }
    };

    /**
     * With quickConnect and a selected device, it returns true and shows no UI. Otherwise it takes
     * a snapshot of the binders and, when applyDarkStatusBar allows, shows a new popup over the
     * decor view, replacing the mDevicePopupView reference. It returns false in every other case,
     * including when there is no device manager.
     */
    private boolean checkConnectedDevice(final boolean quickConnect) {
        List<ParcelDeviceData> binderParcelList = new ArrayList<ParcelDeviceData>();
        if (quickConnect && getSelectedDevice() != null) {
            return true;
        }
        if (getDeviceManager() == null) {
            Log.e(TAG, "checkConnectedDevice, but device manager is null");
            return false;
        }
        // queryBinders fills the list that is passed in.
        getDeviceManager().queryBinders(binderParcelList);

        if (applyDarkStatusBar()) {
            Log.e(TAG, "binder size: " + binderParcelList.size());
            mDevicePopupView = new NoConnectedDevicePopup(CheckConnectingMilinkActivity.this, getDeviceManager());
            mDevicePopupView.setCallback(new NoConnectedDevicePopup.PopupCallback() {
                @Override
                public void onAddDevice() {
                    // The scan screen receives the quickConnect flag of the checkConnectedDevice
                    // call that built this popup.
                    Intent intent = new Intent("mitvassistant.intent.action.SCAN_DEVICE");
                    intent.putExtra("quick", quickConnect);
                    startActivity(intent);

                }

                @Override
                public void onSelectDevice(NoConnectedDevicePopup.BinderItem device) {
                    // Every new selection first leaves remote mode and removes pending wake-on-LAN
                    // runs, so an earlier retry loop cannot later select an older target. A device
                    // that is neither reachable, a hotspot nor remote is ignored after this reset.
                    MilinkActivity.sRemoteSelected = false;
                    MilinkActivity.sRemoteDevice = null;
                    MilinkActivity.sRemoteStatus = "";
                    mWolQueryCount = 0;
                    mHandler.removeCallbacks(mWolRunnable);
                    if (device != null && device.getDevice() != null) {
                        if (device.isReachable() == true) {

                            setDiscoveryEnabled(true);

                            // Online devices are connected directly, others are woken first and then retried
                            if (device.getDevice().online != 0) {
                                setDeviceActive(device.getDevice().address, true);
                            } else {
                                powerOnDevice(device.getDevice(), true);
                                mFloatingBottomBarPopup.setStatus(80);
                                mFloatingBottomBarPopup.updateStatus();
                                targetMac = device.getDevice().mac;
                                int queryCount = 30;
                                // Platforms below 600 get 5 attempts, about 25 seconds; the others
                                // get 30, about 150 seconds, at five-second spacing.
                                if (device.getDevice().platformId < 600) {
                                    queryCount = 5;
                                }
                                scheduleReconnect(queryCount);
                            }

                        } else if (device.isHotspot()) {

                            setDiscoveryEnabled(true);
                            ParcelDeviceData selectedBinder = device.getDevice();
                            // The phone is switched to the device's access point using its bssid,
                            // ssid and keyset, and activation by address is requested right away.
                            // Switching progress reaches the bar through the listener installed in
                            // onStart.
                            ApManagementHolder.getApManagementUtils(CheckConnectingMilinkActivity.this).switchAP(selectedBinder.bssid, selectedBinder.ssid, selectedBinder.keyset);
                            setDeviceActive(selectedBinder.address, true);
                        } else if (device.isRemote()) {
                            Log.i(TAG, "remotable device selected: " + device.getDevice().name);
                            // A remote device turns discovery off and is stored in the static
                            // remote fields. It is then announced to the subclass message listener
                            // by name, shown with status 4, and polled by queryRemoteStatus.
                            setDiscoveryEnabled(false);
                            MilinkActivity.sRemoteSelected = true;
                            MilinkActivity.sRemoteDevice = device.getDevice();
                            String name = MilinkActivity.sRemoteDevice.name;
                            if (mAirkanIdChangeListener != null) {
                                mAirkanIdChangeListener.onMessage(name);
                            }
                            if (mFloatingBottomBarPopup != null) {
                                mFloatingBottomBarPopup.setDeviceName(device.getDevice().name);
                                mFloatingBottomBarPopup.setRemoteConnected(true);
                                mFloatingBottomBarPopup.setStatus(4);
                                mFloatingBottomBarPopup.updateStatus();
                            }
                            CheckConnectingMilinkActivity.this.queryRemoteStatus();

                        }
                    }
                }

                @Override
                public void onRefresh() {
                    Log.i(TAG, "onEditDeviceClicked");
                    Intent intent = new Intent("mitvassistant.intent.action.DEVICEMANAGEMENT");
                    // Opens the device management screen.
                    launchIntent(intent);

                }
            });

            // The popup receives the binder snapshot taken above; later lists arrive through
            // mBinderListener while it is showing.
            mDevicePopupView.show(getWindow().getDecorView(), binderParcelList);
        }
        return false;
    }

    /**
     * Recomputes and redraws the bar status from the binder list. With no binders the status is 0.
     * When not connected it is 1, or 2 if any binder has online equal to 1. When connected it is
     * 3, or 4 in remote mode, with the alias as the name unless the alias is null or blank. For
     * example, two binders with online values 0 and 1 and no connection give status 2 and no
     * device name.
     */
    private void hide() {
        List<ParcelDeviceData> binderParcelList = new ArrayList<ParcelDeviceData>();
        if (getDeviceManager() != null) {
            getDeviceManager().queryBinders(binderParcelList);
        }
        Log.e(TAG, "updateDeviceTipsStatus2 binderParcelList isEmpty : " + binderParcelList.isEmpty() + " " + System.currentTimeMillis());
        if (mFloatingBottomBarPopup != null) {
            if (binderParcelList.isEmpty()) {
                mFloatingBottomBarPopup.setStatus(0);
            } else {
                if (!isConnected()) {
                    int status = 1;
                    for (ParcelDeviceData parcelDeviceData : binderParcelList) {
                        if (parcelDeviceData.online == 1) {
                            status = 2;
                            break;
                        }
                    }
                    mFloatingBottomBarPopup.setDeviceName(null);
                    mFloatingBottomBarPopup.setStatus(status);

                } else {
                    // If connected but no selected device is returned, the previous status is kept
                    // and only redrawn.
                    ParcelDeviceData parcelDeviceData = getSelectedDevice();
                    if (parcelDeviceData != null) {
                        String temp = parcelDeviceData.alias;
                        String name = parcelDeviceData.name;
                        if (temp == null || temp.trim().equals("")) {
                        } else {
                            name = temp;
                        }
                        mFloatingBottomBarPopup.setDeviceName(name);
                        mFloatingBottomBarPopup.setStatus(3);
                        if (MilinkActivity.sRemoteSelected) {
                            mFloatingBottomBarPopup.setStatus(4);
                        }
                    }
                }
            }
            mFloatingBottomBarPopup.updateStatus();
        }

    }

    /**
     * Gives subclasses direct access to the bar; it is null only before onCreate.
     */
    protected FloatingBottomBarPopup getFloatingBar() {
        return mFloatingBottomBarPopup;
    }

    /**
     * Requires applyDarkStatusBar to be true and the bar not already showing. The bar is anchored
     * at the bottom of the decor view with no offset.
     */
    public void showBottomFloatingBar() {
        if (mFloatingBottomBarPopup != null && applyDarkStatusBar() && !mFloatingBottomBarPopup.isShowing()) {
            Log.i(TAG, "showBottomFloatingBar");
            mFloatingBottomBarPopup.showAtLocation(this.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Called from onDestroy as well, so the bar is dismissed before the activity's window goes
     * away.
     */
    public void hideBottomFloatingBar() {
        if (mFloatingBottomBarPopup != null && mFloatingBottomBarPopup.isShowing()) {
            Log.i(TAG, "hideBottomFloatingBar");
            mFloatingBottomBarPopup.dismiss();
        }
    }

    /**
     * Registered with the superclass in onCreate. A list update redraws the bar, refreshes an open
     * popup with the new list and then forwards the list.
     */
    private AirkanClient.DeviceSelectionListener mBinderListener = new AirkanClient.DeviceSelectionListener() {
        @Override
        public void onDeviceListUpdated(List<ParcelDeviceData> binderParcelList) {
            Log.i(TAG, "onBinderDeviceChanged result size: " + binderParcelList.size());
            hide();
            if (mDevicePopupView != null && mDevicePopupView.isShowing()) {
                mDevicePopupView.updateDevices(binderParcelList, false);
            }

            if (mBinderSelectionListener != null) {
                mBinderSelectionListener.onDeviceListUpdated(binderParcelList);
            }
        }

        @Override
        public void onDeviceSelected(ParcelDeviceData newData) {
            // An alias is shown only when the reported device has the same MAC as the selected one
            // and a non-null alias. Forwarding happens in every case, including null data.
            Log.i(TAG, "device alias has changed , device : " + newData);
            if (newData != null) {
                ParcelDeviceData currentData = getSelectedDevice();
                if (currentData != null) {
                    String currentId = currentData.mac;
                    if (currentId != null && currentId.equals(newData.mac)) {
                        if (newData.alias != null && mFloatingBottomBarPopup != null) {
                            mFloatingBottomBarPopup.setDeviceName(newData.alias);
                            mFloatingBottomBarPopup.updateStatus();
                        }
                    }
                }
            }
            if (mBinderSelectionListener != null) {
                mBinderSelectionListener.onDeviceSelected(newData);
            }
        }
    };

    /**
     * Always true here; the key handlers below check RcSettings.isVolumeEnabled instead.
     */
    public boolean isVolumeKeyEnabled() {
        return true;
    }

    /**
     * Ringer mode captured on the first down event of a volume key and restored when the key is
     * released.
     */
    private int savedRingerMode;

    /**
     * With volume control enabled in RcSettings, both volume keys are consumed and the ringer is
     * set silent. The mode is saved only when getRepeatCount is 0, so auto-repeat events, which
     * arrive after the ringer is already silent, cannot overwrite the saved mode with
     * RINGER_MODE_SILENT. Other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isSuccess = true;
        Log.d(TAG, "onKeyDown:" + keyCode);
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN && RcSettings.isVolumeEnabled(this)) {
            Log.i(TAG, "VOLUME DOWN!!!!");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if(event.getRepeatCount() == 0)
            {
                savedRingerMode = audioManager.getRingerMode();
                Log.i(TAG, "vdown before mode:"+savedRingerMode);
            }
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            isSuccess = true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && RcSettings.isVolumeEnabled(this)) {
            Log.i(TAG, "VOLUME UP");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if(event.getRepeatCount() == 0)
            {
                savedRingerMode =audioManager.getRingerMode();
                Log.i(TAG, "vup before mode:"+savedRingerMode);
            }
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            isSuccess = true;
        } else {
            isSuccess = super.onKeyDown(keyCode, event);
        }


        return isSuccess;
    }

    /**
     * One TV volume step is sent per press, on release, through the key event manager, and then
     * the saved ringer mode is restored. The method returns true for every key, including those
     * passed on to super.onKeyUp.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN && RcSettings.isVolumeEnabled(this)) {
            Log.i(TAG, "VOLUME DOWN!!!!");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            Log.i(TAG, "vdown after mode:"+audioManager.getRingerMode());
            RCKeyEventManager d = getKeyEventManager();
            if (d != null) {
                d.volumeDown();
            }
            audioManager.setRingerMode(savedRingerMode);
            Log.i(TAG, "vdown after reset :"+audioManager.getRingerMode());
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && RcSettings.isVolumeEnabled(this)) {
            Log.i(TAG, "VOLUME UP");
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            Log.i(TAG, "vup after mode:"+audioManager.getRingerMode());

            RCKeyEventManager d = getKeyEventManager();
            if (d != null) {
                d.volumeUp();
            }
            audioManager.setRingerMode(savedRingerMode);
            Log.i(TAG, "vup after reset :"+audioManager.getRingerMode());

        } else {
            super.onKeyUp(keyCode, event);
        }

        return true;
    }

    /**
     * Builds the operation manager on first use and pauses it once its service is ready; later
     * calls only pause the existing manager. When the manager reports a control connection that is
     * up, it subscribes to the response topic and sends the soft AP request.
     */
    private void show2() {
        Log.i(TAG, "buildMilinkOperationMgr");
        if (mOperationManager != null) {
            Log.i(TAG, "opManager is NOT null");
            mOperationManager.pause();
        } else {
            // create Milink operation manager
            mOperationManager = new MilinkOperationManager();
            mOperationManager.start(
                    getBaseContext(),
                    // Milink service ready listener
                    new MilinkOperationManager.ServiceReadyListener() {
                        @Override
                        public void onServiceReady() {
                            Log.i(TAG, "onAirkanReady");
                            if (mOperationManager != null) {
                                mOperationManager.setConnectListener(new UDTClientManagerImpl.UdtConnectListener() {

                                    @Override
                                    public void onStatusChanged(boolean isCtrl, boolean connStatus, int ip) {
                                        Log.i(TAG, "onStatusChanged isctrl = " + isCtrl + " isConnected " + connStatus + " ip = " + ip);
                                        if (isCtrl && connStatus) {
                                            mOperationManager.subscribe("Native/Operation/RESP");
                                            // Uses the static credentials as they are at that
                                            // moment, so the defaults are sent if loadSoftApInfo
                                            // has not yet run.
                                            sendSoftApInfo();
                                        }
                                    }

                                });

                                mOperationManager.pause();
                            }
                        }
                    },
                    // Milink message callback
                    new MilinkOperationManager.MilinkMessageListener() {

                        @Override
                        public void onReceiveMessage(String topic, boolean isMainTopic, byte[] data) {
                            // Incoming messages and command results are only logged; the payload
                            // is decoded with the platform default charset.
                            String re = new String(data);
                            Log.e(TAG, "onReceiveMessage, " + "topic = " + topic + " isCtrl = " + isMainTopic
                                    + " data.length" + data.length + " data = " + re);

                        }

                        @Override
                        public void onCommandResult(int operation, int result) {

                            Log.e(TAG, "onCommandResult, " + "result = " + result + " operation = " + operation);

                        }

                    });
        }
    }

    /**
     * AP-enabled state value, compared with the result of getWifiApState called by reflection.
     */
    private final int WIFI_AP_STATE_ENABLED = 13;

    /**
     * Returns true only when the hotspot is enabled and its configuration has a non-empty SSID
     * equal to mSoftAPSSID and key management whose text equals mSoftAPSecType. Both WifiManager
     * methods are reached by reflection. A missing method or a failed call is printed and yields
     * false, as does any other AP state.
     */
    public boolean isSoftApConfigured() {

        WifiManager mManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mManager == null) {
            Log.e(TAG, "Fail to assign wifi manager.");
            return false;
        }
        Integer result = -1;
        try {
            Method getSoftApStateMethod = mManager.getClass().getMethod("getWifiApState");
            if (getSoftApStateMethod == null) {
                Log.d(TAG, "method(getWifiApState) is NULL");
                return false;
            }

            result = (Integer) getSoftApStateMethod.invoke(mManager);
            Log.d(TAG, "result is " + result);
            if (result == WIFI_AP_STATE_ENABLED) {
                //if wifi softap is enable , check if current configuration is the right configuration
                Method getWifiApConfigurationMethod = mManager.getClass().getMethod("getWifiApConfiguration");
                if (getWifiApConfigurationMethod == null) {
                    Log.d(TAG, "method(getWifiApConfiguration) is NULL");
                    return false;
                }
                WifiConfiguration mConfig = (WifiConfiguration) getWifiApConfigurationMethod.invoke(mManager);
                Log.d(TAG, "mConfig is " + mConfig);
                Log.d(TAG, "mConfig.SSID is " + mConfig.SSID);
                Log.d(TAG, "mConfig.allowedKeyManagement is " + mConfig.allowedKeyManagement);
                Log.d(TAG, "mSoftAPSecType is " + mSoftAPSecType);
                if (mConfig.SSID != null && mConfig.SSID.length() != 0 && mConfig.SSID.equals(mSoftAPSSID)
                        && mConfig.allowedKeyManagement.toString().equals(mSoftAPSecType)) {
                    Log.d(TAG, "no need change");
                    return true;
                } else {
                    return false;
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Publishes the credentials as a JSON object on the request topic, with keys ssid, sec, pwd,
     * apOperation set to 1 and subOp set to 0, encoded with the platform default charset. It
     * dereferences mOperationManager, which show2 assigns before registering the listener that
     * calls this.
     */
    private void sendSoftApInfo() {
        Log.i(TAG, "sendSoftAPInfo");
        JSONObject info = new JSONObject();
        String re = new String();
        try {
            info.put("ssid", mSoftAPSSID);
            info.put("sec", mSoftAPSecType);
            info.put("pwd", mSoftAPPassword);
            info.put("apOperation", 1);
            info.put("subOp", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String softAPInfo = info.toString();

        mOperationManager.sendRequest("Native/Operation/REQ", softAPInfo.getBytes());
    }

    /**
     * Derives the hotspot name and password from the MD5 of the device id, at most once per
     * process; a null or empty id or an earlier load returns early. The SSID becomes the prefix
     * plus the first 10 characters of the digest, and the password becomes its last 8.
     */
    public void loadSoftApInfo() {
        Log.d(TAG, "getSoftAPInfo");

        String deviceId = DeviceHelper.getDeviceId2(getBaseContext());
        Log.d(TAG, "deviceid= " + deviceId);
        if (deviceId == null || deviceId.length() == 0 || mLoadedSoftAPInfo) return;

        String md5 = CryptoUtil.md5(deviceId);

        mSoftAPSSID = mSoftAPSSID + md5.substring(0, 10);
        mSoftAPPassword = md5.substring(md5.length() - 8, md5.length());

        // Replace every non-digit character of the password with a digit
        byte[] s = mSoftAPPassword.getBytes();
        // Each replacement digit is '0' plus the position. For example, a tail such as a1b2c3d4
        // becomes 01224364, because positions 0, 2, 4 and 6 are replaced.
        for (int i = 0; i < s.length; i++) {
            if (s[i] < 0x30 || s[i] > 0x39) {
                s[i] = (byte)('0' + i);
            }
        }

        mSoftAPPassword = new String(s);

        // Set to the key-management pattern that isSoftApConfigured expects and that
        // sendSoftApInfo sends as sec.
        mSoftAPSecType = "{1}";

        mLoadedSoftAPInfo = true;

        Log.d(TAG, "mSoftAPSSID = " + mSoftAPSSID);
    }

    /**
     * Returns the SSID as WifiInfo reports it, which Android wraps in double quotes when the name
     * decodes as UTF-8.
     */
    protected String getCurrentSsid() {
        WifiManager mManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        return mManager.getConnectionInfo().getSSID();
    }

    /**
     * Turning the hotspot on first switches Wi-Fi client mode off. setWifiApEnabled is then called
     * by reflection with the given configuration, and its boolean result is only logged.
     * Reflection failures are printed and ignored.
     */
    protected void setSoftApEnabled(WifiConfiguration mConfig, boolean enable) {
        WifiManager mManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (mManager == null) {
            Log.e(TAG, "Fail to assign wifi manager.");
            return;
        }
        if (enable) {
            mManager.setWifiEnabled(false);
        }
        try {
            Method method = mManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            if (method == null) {
                Log.d(TAG, "method(setWifiApEnabled) is NULL");
                return;
            }

            boolean result = (Boolean) method.invoke(mManager, mConfig, enable);
            Log.d(TAG, "method.invoke(mManager, config, enable)" + mConfig + " resutl is " + result);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询选中的remote状态
     */
    private void queryRemoteStatus() {
        Log.i(TAG, "call postQueryOnRemoteBinderInfo when select a binder");
        // Each status received is stored in the static sRemoteStatus and shown on the bar with
        // status 4. It also schedules the next fetch 30 seconds later, only while remote mode is
        // still selected and the activity is running. The loop therefore continues for as long as
        // statuses keep arriving, and stops after onPause.
        RemoteAccessProvider.getInstance().setStatusListener(
                new RemoteAccessUtils.StatusListener() {

                    @Override
                    public void onStatus(String status) {
                        MilinkActivity.sRemoteStatus = status;
                        mHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (mFloatingBottomBarPopup != null) {
                                    mFloatingBottomBarPopup.setRemoteConnected(true);
                                    mFloatingBottomBarPopup.setConnectedHint(MilinkActivity.sRemoteStatus);
                                    mFloatingBottomBarPopup.setStatus(4);
                                    mFloatingBottomBarPopup.updateStatus();
                                }
                            }

                        });

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (MilinkActivity.sRemoteSelected && mIsActivityRunning) {
                                    Log.i(this.getClass().getName(), "remote query in checkConnectingMilinkActivity");
                                    RemoteAccessProvider.getInstance().fetchRemoteStatus(CheckConnectingMilinkActivity.this, RcSettings.deviceKey(MilinkActivity.sRemoteDevice));
                                }
                            }
                        }, 1000L * 30);
                    }

                });
        // The first fetch starts immediately, after the listener above is installed so that its
        // result is handled.
        RemoteAccessProvider.getInstance().fetchRemoteStatus(this, RcSettings.deviceKey(sRemoteDevice));
    }

    /**
     * Never returns null: the static name is null before any onCreate and after onDestroy, and an
     * empty string is returned in those cases.
     */
    public String getCurrentDeviceName() {
        if(mCurrentDeviceName != null) {
            return mCurrentDeviceName;
        }else {
            return "";
        }
    }
}
