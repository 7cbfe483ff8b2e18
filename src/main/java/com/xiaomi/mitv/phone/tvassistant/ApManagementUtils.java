/*
 * Switches the device's Wi-Fi to a saved network and reports progress through SwitchListener using
 * the STATE_ codes, and runs Wi-Fi scans for a ScanCallback. The constructor registers a receiver
 * for scan-result, supplicant-state and network-state broadcasts, and all of them go to
 * handleWifiEvent. switchAP records the target BSSID and quoted SSID, the current connection and
 * the Wi-Fi state, looks up a saved configuration with the same SSID and key-management string,
 * calls WifiManager.connect by reflection and sets mStartSwitching. While that flag is set,
 * broadcasts are matched against the target and reported as connecting, connected or disconnected,
 * and a final result clears the flag. getAvailableAPs stores a callback that the next scan-results
 * broadcast calls once.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ApManagementUtils {

    /**
     * Status codes passed as the first argument of SwitchListener.onSwitchStatus.
     */
    public static int STATE_CONNECTING = 1;
    public static int STATE_CONNECTING_OTHER = 2;
    public static int STATE_CONNECTED = 3;
    public static int STATE_DISCONNECTED = 4;
    public static int STATE_SWITCH_FAILED = 5;
    public static int STATE_ERROR = 6;

    private static final String TAG = "ApManagementUtils";

    /**
     * Delay time for disconnect.
     * We should not return DISCONNECT when disconnect callback come at first
     */
    private final long DISCONNECT_DELAY = 500;

    // interface to register to get result of switching
    public interface SwitchListener {
        /**
         * From switchAP, bssid and ssid are echoed as the caller passed them; from broadcast
         * handling they are the current connection's BSSID ("none" if null) and its SSID with the
         * quotes removed.
         */
        void onSwitchStatus(int status, String bssid, String ssid);
    }

    // interface to register to get results of scanning
    public interface ScanCallback {
        /**
         * Never given null by this class: a disabled radio yields an empty list, and
         * notifyScanResults skips null results.
         */
        void onScanResults(List<ScanResult> results);
    }

    // receiver to monitor network event
    public class NetworkStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast re-runs isNetworkConnected, which may report CONNECTED or
            // DISCONNECTED to the switch listener even when no switch is running.
            Log.d("ApManagementUtils", "NetworkStatusReceiver, onReceive");
            isNetworkConnected(context);
        }
    }

    public ApManagementUtils(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager == null) {
            Log.e(TAG, "Fail to assign wifi manager.");
        }

        // Scan results, supplicant state and network state broadcasts all go to handleWifiEvent
        // through one receiver.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mIntentFilter
                .addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleWifiEvent(context, intent);
            }
        };
        // Delivery starts at once, but supplicant and network state events do nothing until
        // switchAP sets mStartSwitching.
        mContext.registerReceiver(mWifiReceiver, mIntentFilter);
    }

    public void setSwitchListener(SwitchListener listener) {
        // A single listener that each call replaces; null is allowed because every report checks
        // for it.
        mSwitchListener = listener;
    }

    @Override
    protected void finalize() {
        unregisterNetworkReceiver();
        mContext.unregisterReceiver(mWifiReceiver);
    }

    /**
     * We need to check current AP, if it is OK,no need to switch. Check if the
     * ssid exists, if not, you can NOT connect it.
     * 
     * @param bssid
     *            : bssid for the target AP
     * @param ssid
     *            : ssid for the target AP
     * @param security
     *            : security for the target AP
     * @return if you can switch AP
     */
    public boolean switchAP(String bssid, String ssid, String security) {
        // Stays true unless the reflective connect call throws; it becomes the return value.
        boolean isReturn = true;
        boolean isSSIDFounded = false;

        Class<?> actionlistenerclass = null;
        Method connect = null;

        int networkId = -1;
        // Both ids get the matched configuration's networkId; netId is the one passed to connect.
        int netId = -1;
        // current ap
        WifiInfo wifiInfo = null;

        Log.d(TAG, "SwitchAP, bssid = " + bssid + " ssid = " + ssid
                + " securityType = " + security);
        // Fails fast with STATE_ERROR when both identifiers are null or Wi-Fi is off; a null ssid
        // with a BSSID passes here but returns false at the ssid/security check below unless the
        // BSSID shortcut matches first.
        if ((ssid == null && bssid == null) || !mWifiManager.isWifiEnabled()) {
            if (mSwitchListener != null) {
                mSwitchListener.onSwitchStatus(STATE_ERROR, bssid, ssid);
            }
            return false;
        }

        // get current connected ap, if OK return
        wifiInfo = mWifiManager.getConnectionInfo();
        // Snapshot of the pre-switch connection, used later to tell whether a CONNECTED event is
        // still the old AP.
        mLastInfo = wifiInfo;

        mBSSID = bssid;
        // Kept in quotes to match the quoted form that WifiInfo.getSSID and WifiConfiguration.SSID
        // give, e.g. MyNet is stored as "MyNet" with the quotes.
        mSSID = "\"" + ssid + "\"";
        NetworkInfo wifiNetworkInfo = ((ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Baseline state so that network broadcasts that don't change the Wi-Fi state can be
        // ignored.
        mLastWifiState = wifiNetworkInfo.getState();
        Log.d(TAG, "mLastWifiState is " + mLastWifiState.toString());
        if (wifiInfo != null) {
            Log.d(TAG, " wifiInfo = " + wifiInfo);
        }
        // Already on the target BSSID: reports CONNECTED and returns true without reconnecting.
        // This shortcut needs a switch listener; without one the code goes on to connect again.
        if (mBSSID != null && wifiInfo.getBSSID() != null
                && wifiInfo.getBSSID().equals(mBSSID)
                && mSwitchListener != null) {
            // this device has already connected to the assigned
            // AP.
            mSwitchListener.onSwitchStatus(STATE_CONNECTED, bssid, ssid);
            Log.i(TAG, "Current connection is OK.");

            return true;
        }
        // scan the result and get correct SSID bssid pair
        // for searching
        List<WifiConfiguration> existingConfigs = mWifiManager
                .getConfiguredNetworks();

        // The saved networks list is searched; the target must already be configured, as no new
        // configuration is created.
        isSSIDFounded = false;
        // security is compared to the printed form of the config's allowedKeyManagement BitSet,
        // e.g. a set with bit 1 prints as {1}, so the caller must pass that exact text.
        if (ssid != null && security != null) {
            for (WifiConfiguration confiuration : existingConfigs) {
                Log.d(TAG, "confiuration.SSID = " + confiuration.SSID);
                Log.d(TAG, "confiuration.KeyManagment = "
                        + confiuration.allowedKeyManagement.toString());
                // The loop does not stop at a match, so when several saved entries match, the last
                // one's networkId wins.
                if (confiuration.SSID != null
                        && confiuration.SSID.length() != 0) {
                    if (confiuration.SSID.equals("\"" + ssid + "\"")
                            && confiuration.allowedKeyManagement.toString()
                                    .equals(security)) {
                        netId = confiuration.networkId;
                        networkId = confiuration.networkId;
                        isSSIDFounded = true;
                        Log.i(TAG, "Found AP by SSID, networkId = " + networkId);

                        // if you can find ssid, you try to
                        // connect to that known AP
                    }
                }

            }
        } else {
            Log.i(TAG, "No correct ssid and security for comparing.");
            if (mSwitchListener != null) {
                mSwitchListener.onSwitchStatus(STATE_ERROR, bssid, ssid);
            }
            return false;
        }
        // connect the AP with ssid first
        if (isSSIDFounded) {
            try {
                // Loads the nested ActionListener type by name so the connect(int, ActionListener)
                // overload can be looked up.
                actionlistenerclass = Class
                        .forName("android.net.wifi.WifiManager$ActionListener");

                if (actionlistenerclass == null) {
                    Log.d(TAG, "actionlistenerclass is NULL");
                    if (mSwitchListener != null) {
                        mSwitchListener.onSwitchStatus(STATE_ERROR, bssid,
                                ssid);
                    }
                    return false;
                } else {
                    Log.d(TAG, "actionlistenerclass is NOT NULL");
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

            try {
                // WifiManager.connect(int, ActionListener) is hidden, so it is called by reflection
                connect = mWifiManager.getClass().getMethod("connect",
                        int.class, actionlistenerclass);
                if (connect == null) {
                    Log.d(TAG, "connect is NULL");
                    if (mSwitchListener != null) {
                        mSwitchListener.onSwitchStatus(STATE_ERROR, bssid,
                                ssid);
                    }
                    return false;
                } else {
                    // The flag and start time are set under the same lock the broadcast handler
                    // checks, before connect runs, so events caused by the connect are handled;
                    // mStartSwitch is the reference time for DISCONNECT_DELAY.
                    synchronized (this) {
                        mStartSwitching = true;
                        mStartSwitch = System.currentTimeMillis();
                    }
                    Log.d(TAG, "connect is NOT NULL, mStartSwitching is "
                            + mStartSwitch);
                }

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            try {
                // The ActionListener argument is null, so the outcome arrives only through
                // broadcasts, never through a callback.
                connect.invoke(mWifiManager, netId, null);

                Log.d(TAG, "connect.invoke(mManager, confiuration,null)");

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                isReturn = false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                isReturn = false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                isReturn = false;
            }

            // Any failure to invoke connect is reported as STATE_SWITCH_FAILED and makes the
            // method return false.
            if (!isReturn && mSwitchListener != null) {
                mSwitchListener.onSwitchStatus(STATE_SWITCH_FAILED, bssid,
                        ssid);
            }
        } else { // ap is NOT found, return callback
            // No saved network matched both SSID and security, so no connection is tried.
            if (mSwitchListener != null) {
                mSwitchListener.onSwitchStatus(STATE_ERROR, bssid, ssid);
            }
            return false;
        }

        // True means the connect request went out, not that it succeeded; the result comes later
        // through SwitchListener.
        return isReturn;
    }

    /**
     * We need to check if WIFI is enabled first, and get available APs.
     * 
     * @return if you can get available ap
     */
    public boolean getAvailableAPs(ScanCallback callback) {
        Log.d(TAG, "getAvailableAPs");

        // With Wi-Fi off, the callback gets an empty list right away and is not stored.
        if (!mWifiManager.isWifiEnabled()) {
            if (callback != null) {
                callback.onScanResults(new ArrayList<ScanResult>());
            }
            return false;
        }

        // One-shot callback: a second call before results arrive replaces the first, which is then
        // never called.
        mCallback = callback;

        NetworkInfo wifiNetworkInfo = ((ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Also resets the Wi-Fi state baseline used to drop repeated network broadcasts.
        mLastWifiState = wifiNetworkInfo.getState();
        Log.d(TAG, "mLastWifiState is " + mLastWifiState.toString());

        // Returns startScan's answer; if the scan is not started, the callback stays stored until
        // some later scan-results broadcast.
        return mWifiManager.startScan();
    }

    /**
     * Checks whether Wi-Fi or Ethernet is connected and reports the current
     * Wi-Fi AP to the switch listener.
     * 
     * @param context
     * @return if network is connected
     */
    public boolean isNetworkConnected(Context context) {
        Log.d(TAG, "isNetworkConnected");
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State wifiState = null;
        NetworkInfo.State mobileState = null;
        boolean isNetworkConnected = false;

        // Check WiFi
        wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .getState();
        // mobileState holds the Ethernet state here and stays null when there is no Ethernet
        // network info.
        NetworkInfo ethernetInfo = cm
                .getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        mobileState = ethernetInfo == null ? null : ethernetInfo.getState();

        // Connected when either Wi-Fi or Ethernet reports CONNECTED.
        if ((wifiState != null && NetworkInfo.State.CONNECTED == wifiState)
                || (mobileState != null && NetworkInfo.State.CONNECTED == mobileState)) {
            Log.d(TAG, "network connection is OK.");
            isNetworkConnected = true;
        } else {
            Log.d(TAG, "network connection is NOT OK.");
            isNetworkConnected = false;
        }

        // Target matching runs only when Wi-Fi itself is connected; an Ethernet-only connection
        // returns true with no callback.
        if (isNetworkConnected) {
            NetworkInfo wifiNI = cm
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNI != null && wifiNI.isConnected()) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                // Either a BSSID match or a quoted-SSID match counts as the target, so another AP
                // with the same SSID is also reported as CONNECTED.
                if ((wifiInfo.getBSSID() != null && wifiInfo.getBSSID()
                        .equals(mBSSID))
                        || (wifiInfo.getSSID() != null && wifiInfo.getSSID()
                                .equals(mSSID))) {
                    if (mSwitchListener != null) {
                        mSwitchListener
                                .onSwitchStatus(
                                        STATE_CONNECTED,
                                        wifiInfo.getBSSID() == null ? "none"
                                                : wifiInfo.getBSSID(),
                                        wifiInfo.getSSID().replace("\"", ""));
                    }
                } else {
                    // Connected to some other Wi-Fi network, so the target is reported as
                    // DISCONNECTED along with the current AP's identifiers.
                    if (mSwitchListener != null) {
                        mSwitchListener
                                .onSwitchStatus(
                                        STATE_DISCONNECTED,
                                        wifiInfo.getBSSID() == null ? "none"
                                                : wifiInfo.getBSSID(),
                                        wifiInfo.getSSID().replace("\"", ""));
                    }
                }
                Log.d(TAG, "current wifi: " + wifiInfo.toString());
            }
        }

        return isNetworkConnected;
    }

    private void unregisterNetworkReceiver() {
        mContext.unregisterReceiver(mNetworkReceiver);
    }

    private void handleWifiEvent(Context context, Intent intent) {
        String action = intent.getAction();

        Log.d(TAG, "WIFI handleEvent, action" + action + ", intent" + intent);

        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // Wi-Fi enabled state changes are ignored
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            notifyScanResults();
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION
                .equals(action)) {
            // errorReason defaults to 0 and is only replaced when the intent carries an error
            // extra.
            SupplicantState ss = null;
            int errorReason = 0;

            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                Log.d(TAG, " wifiInfo = " + wifiInfo);
            }

            // Supplicant events are ignored unless a switch started by switchAP is still running.
            synchronized (this) {
                if (!mStartSwitching) {
                    Log.d(TAG, "again isSwiching is false.");
                    return;
                }
            }

            // The new supplicant state is only logged; it does not decide any outcome.
            ss = (SupplicantState) intent
                    .getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
            Log.d(TAG, " state = " + ss);
            Log.d(TAG, " detailedState = " + WifiInfo.getDetailedStateOf(ss));

            // Only an authentication error extra ends the switch, and only when the current
            // connection matches the target.
            if (intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)) {
                if ((wifiInfo.getBSSID() != null && wifiInfo.getBSSID().equals(
                        mBSSID))
                        || (wifiInfo.getSSID() != null && wifiInfo.getSSID()
                                .equals(mSSID))) {
                    // -1 is the fallback when the value can't be read; only another value stops
                    // switching and reports DISCONNECTED.
                    errorReason = intent.getIntExtra(
                            WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                    Log.d(TAG, "error = " + errorReason);

                    if (errorReason != -1) {
                        synchronized (this) {
                            mStartSwitching = false;
                        }
                        if (mSwitchListener != null) {
                            mSwitchListener
                                    .onSwitchStatus(
                                            STATE_DISCONNECTED,
                                            wifiInfo.getBSSID() == null ? "none"
                                                    : wifiInfo.getBSSID(),
                                            wifiInfo.getSSID().replace("\"", ""));
                        }
                    }
                }
            }

        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            // The intent's NetworkInfo is used only for logging; decisions use the state read from
            // ConnectivityManager below.
            NetworkInfo networkInfo = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            Log.d(TAG, "info.getDetailedState().toString() " +
                    networkInfo.getDetailedState().toString());

            final ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State wifiState = null;
            WifiInfo wifiInfo = null;

            wifiState = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    .getState();
            wifiInfo = mWifiManager.getConnectionInfo();

            if (wifiInfo != null) {
                Log.d(TAG, " wifiInfo = " + wifiInfo);
            }

            // Network events outside a running switch are dropped before the state baseline is
            // updated.
            synchronized (this) {
                if (!mStartSwitching) {
                    Log.d(TAG, "again isSwiching is false.");
                    return;
                }
            }

            // Drops repeated events: a Wi-Fi state equal to the last one seen returns early,
            // otherwise it becomes the new baseline. E.g. with a DISCONNECTED baseline, another
            // DISCONNECTED is ignored and CONNECTING is handled.
            if (mLastWifiState != null && wifiState != null) {
                Log.d(TAG, "mLastWifiState is " + mLastWifiState.toString());
                Log.d(TAG, "wifiState is " + wifiState.toString());
                synchronized (this) {
                    Log.d(TAG, "isSwiching is " + mStartSwitching);
                }
                if (mLastWifiState.equals(wifiState)) {
                    Log.d(TAG, "NO state change.");
                    return;
                } else {
                    mLastWifiState = wifiState;
                }
            }
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                    && wifiState != null && wifiInfo != null) {
                Log.d(TAG, "mBSSID is " + mBSSID + ", mSSID is " + mSSID);
                Log.d(TAG, "wifiInfo.getBSSID() is "
                        + (wifiInfo.getBSSID() == null ? "none" : wifiInfo
                                .getBSSID())
                        + ", wifiInfo.getSSID() is " + wifiInfo.getSSID());
                Log.e(TAG, "mLastInfo.getSupplicantState().toString()"
                        + mLastInfo.getSupplicantState().toString());

                // CONNECTING is reported but does not end the switch; it is CONNECTING for the
                // target and CONNECTING_OTHER for any other AP.
                if (NetworkInfo.State.CONNECTING == wifiState) {
                    Log.d(TAG, "network connection is CONNECTING.");

                    if ((wifiInfo.getBSSID() != null && wifiInfo.getBSSID()
                            .equals(mBSSID))
                            || (wifiInfo.getSSID() != null && wifiInfo
                                    .getSSID().equals(mSSID))) {
                        if (mSwitchListener != null) {
                            mSwitchListener
                                    .onSwitchStatus(
                                            STATE_CONNECTING,
                                            wifiInfo.getBSSID() == null ? "none"
                                                    : wifiInfo.getBSSID(),
                                            wifiInfo.getSSID().replace("\"", ""));
                        }
                    } else {
                        if (mSwitchListener != null) {
                            mSwitchListener
                                    .onSwitchStatus(
                                            STATE_CONNECTING_OTHER,
                                            wifiInfo.getBSSID() == null ? "none"
                                                    : wifiInfo.getBSSID(),
                                            wifiInfo.getSSID().replace("\"", ""));
                        }
                    }
                    Log.i(TAG, "current wifi: " + wifiInfo.toString());

                } else if (NetworkInfo.State.CONNECTED == wifiState) {
                    Log.d(TAG, "network connection is CONNECTED.");

                    // Null BSSIDs compare as "none". Still on the pre-switch AP means the switch
                    // hasn't happened yet, so nothing is reported and switching goes on.
                    if ((mLastInfo.getBSSID() == null ? "none" : mLastInfo.getBSSID())
                            .equals(wifiInfo.getBSSID() == null ? "none"
                                    : wifiInfo.getBSSID())) {
                        Log.d(TAG, "Connected to last AP.");
                    } else {

                        // Reaching any other AP ends the switch: CONNECTED if it matches the
                        // target, DISCONNECTED otherwise.
                        synchronized (this) {
                            mStartSwitching = false;
                        }
                        if ((wifiInfo.getBSSID() != null && wifiInfo.getBSSID()
                                .equals(mBSSID))
                                || (wifiInfo.getSSID() != null && wifiInfo
                                        .getSSID().equals(mSSID))) {
                            if (mSwitchListener != null) {
                                mSwitchListener
                                        .onSwitchStatus(
                                                STATE_CONNECTED,
                                                wifiInfo.getBSSID() == null ? "none"
                                                        : wifiInfo.getBSSID(),
                                                wifiInfo.getSSID().replace("\"",
                                                        ""));
                            }
                        } else {

                            if (mSwitchListener != null) {
                                mSwitchListener.onSwitchStatus(
                                        STATE_DISCONNECTED,
                                        wifiInfo.getBSSID() == null ? "none"
                                                : wifiInfo.getBSSID(),
                                        wifiInfo.getSSID().replace("\"", ""));
                            }
                        }
                        Log.i(TAG, "current wifi: " + wifiInfo.toString());

                    }

                } else if (NetworkInfo.State.DISCONNECTED == wifiState) {
                    // Milliseconds since connect was invoked, compared with DISCONNECT_DELAY
                    // (500).
                    long timeDelta = System.currentTimeMillis() - mStartSwitch;

                    Log.d(TAG, "network connection is DISCONNECTED. duration is "
                            + timeDelta);
                    // A disconnect that matches the target is reported only after the delay, e.g.
                    // at 300 ms it is ignored and the switch goes on, at 600 ms it ends the switch
                    // with DISCONNECTED; a non-matching disconnect is never reported.
                    if (((wifiInfo.getBSSID() != null && wifiInfo.getBSSID()
                            .equals(mBSSID)) || (wifiInfo.getSSID() != null && wifiInfo
                            .getSSID().equals(mSSID)))
                            && timeDelta > DISCONNECT_DELAY) {
                        synchronized (this) {
                            mStartSwitching = false;
                        }
                        if (mSwitchListener != null) {
                            mSwitchListener
                                    .onSwitchStatus(
                                            STATE_DISCONNECTED,
                                            wifiInfo.getBSSID() == null ? "none"
                                                    : wifiInfo.getBSSID(),
                                            wifiInfo.getSSID().replace("\"", ""));
                        }
                    }
                    Log.i(TAG, "current wifi: " + wifiInfo.toString());

                } else {
                    // Other states, such as SUSPENDED or UNKNOWN, are only logged.
                    Log.d(TAG, "wifiState is ." + wifiState.toString());
                }

            } else {
                Log.e(TAG, "can NOT get ni and wifiState");
            }

        } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {

        }
    }

    private void notifyScanResults() {
        try {
            // Any exception from getScanResults is turned into an empty list so the waiting
            // callback still gets an answer.
            mResult = mWifiManager.getScanResults();
        } catch (Exception e) {
            e.printStackTrace();
            mResult = new ArrayList<ScanResult>();
        }

        // With null results the callback is kept and waits for the next scan broadcast.
        if (mResult != null) {
            if (mCallback != null) {
                mCallback.onScanResults(mResult);
                // Cleared after one delivery so later scan broadcasts, such as system scans, don't
                // call it again.
                mCallback = null;
            }
        }
    }

    private NetworkStatusReceiver mNetworkReceiver = new NetworkStatusReceiver();
    /**
     * Time, in System.currentTimeMillis milliseconds, when switchAP last started a connect.
     */
    private long mStartSwitch = 0;
    private WifiInfo mLastInfo;
    private NetworkInfo.State mLastWifiState;
    /**
     * True while a switch is running; read and written inside synchronized(this) blocks by
     * switchAP and handleWifiEvent.
     */
    private boolean mStartSwitching = false;

    private Context mContext = null;
    private WifiManager mWifiManager = null;
    private SwitchListener mSwitchListener = null;
    /**
     * Target SSID with the quotes added; mBSSID below is kept as passed and may be null.
     */
    private String mSSID = null;
    private String mBSSID = null;

    private List<ScanResult> mResult = null;
    private IntentFilter mIntentFilter = null;
    private BroadcastReceiver mWifiReceiver = null;
    /**
     * Pending scan callback set by getAvailableAPs and cleared once notifyScanResults delivers
     * results.
     */
    private ScanCallback mCallback = null;
}
