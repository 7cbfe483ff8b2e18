/*
 * Shows the user's bound devices in a grid, local LAN entries first, then remote ones, then one
 * empty placeholder cell that opens the scanning screen. updateDeviceList reads the bound devices
 * from the device manager and draws them at once. It then asks RemoteAccessProvider which remote
 * devices are online and draws again when the JSON reply comes back. showDevices runs on the
 * handler: it joins the lists, stores fresh Wi-Fi scan results in the shared scanResults field,
 * and lets markOnlineWifi flag non-local items whose bssid is in range. The editMode flag, toggled
 * by the edit button, decides what each cell shows and what a tap does: connect, open the remote
 * control, offer a Wi-Fi switch, or nothing, while the edit and delete icons lead to rename and
 * removal.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.xiaomi.mitv.assistantcommon.ApManagementHolder;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteClientManager;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.DeviceManageWidgetV4;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Leans on the base activity for the device manager, the selected device, setDeviceActive,
 * releaseAirkan and the listener and message hooks that initViews registers.
 */
public class DeviceManagementActivityV4 extends MilinkActivity {

    private static final String TAG = "DeviceManagementActivity";

    /**
     * Overlay panel shared by the Wi-Fi switch confirmation, the rename editor and the delete
     * confirmation; while it is showing, back hides it instead of leaving the screen.
     */
    private DeviceManageWidgetV4 manageWidget;
    /**
     * Configured in initViews with an animation drawable and a hint text.
     */
    private AssistantLoadingView loadingView;
    private GridView deviceGridView;
    private RemoteClientManager remoteClient;

    /**
     * Created in a field initializer during activity construction, so it is bound to the main
     * looper. Posts from the JSON listener, the rename network thread and callbacks therefore
     * touch views on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * initViews sets this to true, so the grid first renders in edit mode and item taps are
     * ignored until the edit button flips it.
     */
    private boolean editMode = false;
    /**
     * Null until showDevices fills it from the Wi-Fi manager, or with an empty list when that
     * returns null; markOnlineWifi iterates it, so it must run only after that assignment.
     */
    private List<ScanResult> scanResults;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be inflated before initViews, because initViews resolves every view by
        // id and would get null otherwise.
        setContentView(R.layout.activity_device_management_v4);
        initViews();
    }

    /**
     * Wires the title bar, the edit toggle, the base activity's device-list and message callbacks,
     * and the grid tap handling; the grid has no adapter until the first updateDeviceList.
     */
    private void initViews() {
        scanResults = null;
        editMode = true;
        remoteClient = new RemoteClientManager(this);

        final RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.activity_device_management_titlebar);
        titleBar.setLeftTitle("\u8bbe\u5907\u7ba1\u7406");
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        // The back arrow closes the activity directly, without the widget check that onBackPressed
        // performs.
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManagementActivityV4.this.finish();
            }
        });

        loadingView = (AssistantLoadingView)findViewById(R.id.activity_device_management_v4_devicemanage_loadingview);
        loadingView.setLoadingDrawableResId(R.drawable.loading_big_anim);
        loadingView.setHitText("\u6b63\u5728\u52a0\u8f7d");

        deviceGridView = (GridView)findViewById(R.id.activity_device_management_device_gridview);

        final ImageView editImageView = (ImageView)findViewById(R.id.activity_device_management_edit_imageview);
        final TextView editTextView = (TextView)findViewById(R.id.activity_device_management_edit_textview);
        // Flips editMode and swaps the label, then notifies the adapter so every visible cell
        // re-runs getView under the new mode; before the first list arrives the adapter is null
        // and only the label changes.
        editImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editMode = !editMode;
                if (editMode) {
                    editTextView.setText("\u53d6\u6d88");
                } else {
                    editTextView.setText("\u7f16\u8f91");
                }
                DeviceAdapter adapter = (DeviceAdapter) deviceGridView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        });

        manageWidget = (DeviceManageWidgetV4) findViewById(R.id.activity_device_management_v4_devicemanage_widget);

        // Any change in the bound-device list triggers a full rebuild through updateDeviceList; a
        // selection event is ignored here.
        setDeviceSelectionListener(new AirkanClient.DeviceSelectionListener() {
            @Override
            public void onDeviceSelected(ParcelDeviceData parcelDeviceData) {

            }

            @Override
            public void onDeviceListUpdated(List<ParcelDeviceData> list) {
                updateDeviceList();
            }
        });

        // A message for any device only redraws the current cells; the instanceof test also skips
        // the case where no adapter is set yet.
        setMessageCallback(new MessageCallback() {
            @Override
            public void onMessage(String deviceId) {
                ListAdapter listAdapter = deviceGridView.getAdapter();
                if (listAdapter instanceof DeviceAdapter) {
                    ((DeviceAdapter)listAdapter).notifyDataSetChanged();
                }
            }

        });

        // Decides the tap action from the same connected, online and in-LAN tests that getView
        // uses for the icons, so what the user sees matches what happens.
        deviceGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // In edit mode taps do nothing; rename and delete go through the per-cell icons
                // instead.
                if (editMode)
                    return;

                DeviceItem deviceItem = (DeviceItem) adapterView.getItemAtPosition(position);
                final ParcelDeviceData parcelData = deviceItem.getParcelData();
                // A null parcelData marks the trailing placeholder cell that showDevices appends.
                if (parcelData == null) {
                    //launch the scanning page
                    Intent intent = new Intent(DeviceManagementActivityV4.this, ScanningDeviceActivityV4.class);
                    launchIntent(intent);

                }else {
                    // local and online are ints where 1 means true; any other value counts as
                    // false.
                    boolean deviceInLan = (parcelData.local == 1);
                    boolean localOnline = (parcelData.online == 1);

                    // With no selected device the id stays empty, and it never equals a device
                    // mac, so isConnected stays false.
                    ParcelDeviceData connectDevice = getSelectedDevice();
                    String connectDeviceId = "";
                    if (connectDevice != null) {
                        connectDeviceId = connectDevice.mac;
                    }
                    String deviceId = parcelData.mac;

                    boolean isConnected = false;
                    // Guards against a selected device whose mac is null. Example: selected mac X,
                    // tapped mac X, local 1, online 1 gives isConnected true and opens the remote
                    // control.
                    if (connectDeviceId != null) {
                        isConnected = deviceInLan && localOnline && connectDeviceId.equals(deviceId);
                    }

                    Log.i(TAG, "parcelData.platformID:  ssid " + parcelData.ssid + " bssid " + parcelData.bssid + " wifikeyset " + parcelData.keyset);
                    if (!editMode) {
                        Log.e(TAG, "online wifi: " + deviceItem.onlineWifi);
                        if (isConnected) {
                            //start remote control
                            Intent remote = new Intent(DeviceManagementActivityV4.this, MiboxRCActivity.class);
                            remote.putExtra("mac", parcelData.mac);
                            remote.putExtra("ir", false);

                            launchIntent(remote);
                        }else {
                            // Online but not the selected device: ask the base to activate it by
                            // address, then close this screen. This also covers remote items whose
                            // online was set to 1 from the JSON reply.
                            if (localOnline) {
                                //try to connect this device
                                setDeviceActive(parcelData.address, true);
                                finish();
                            }else {
                                // Neither online nor in the LAN, but its bssid was seen in the
                                // last scan: offer to switch Wi-Fi. An offline device that is in
                                // the LAN falls through with no action.
                                if (!deviceInLan && deviceItem.onlineWifi) {
                                    String alias = parcelData.alias;
                                    if (alias == null || alias.trim().equals("")) {
                                        alias = parcelData.name;
                                    }

                                    manageWidget.setConfirmTextViewText("\u5207\u6362\u5e76\u8fde\u63a5");
                                    // Request code 100 with the switch-Wi-Fi layout; the subtitle
                                    // view is filled with the device's ssid.
                                    manageWidget.showWithText(100, R.layout.confirm_switch_wifi, 0, R.id.confirm_switchwifi_subtitle_textview, parcelData.ssid,
                                            deviceItem, new DeviceManageWidgetV4.ActionListenerV4() {
                                        @Override
                                        public void onConfirm(int requestCode, DeviceItem item, String result) {
                                            if (item != null){
                                                ParcelDeviceData itemData = item.getParcelData();
                                                final String deviceId = itemData.mac;
                                                final String bssid = itemData.bssid;
                                                //switch wifi and then connect the device
                                                ApManagementHolder.getApManagementUtils(DeviceManagementActivityV4.this).switchAP(parcelData.bssid, parcelData.ssid, parcelData.keyset);
                                                setDeviceActive(itemData.address, true);
                                            }
                                            // Finishes even when the widget returns no item, so
                                            // confirming always leaves the screen.
                                            finish();
                                        }

                                        @Override
                                        public void onCancel(int requestCode, DeviceItem item) {

                                        }
                                    });

                                }
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Closes the keyboard left open by the rename editor, using the window token of the currently
     * focused view.
     */
    private void hideSoftInput() {
        final InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);
        Log.i(TAG, "is Active: " + imm.isActive());
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    @Override
    protected void onDestroy() {
        // Replaces the adapter with an empty one before teardown, so the grid no longer holds the
        // item list.
        deviceGridView.setAdapter(new DeviceAdapter(new ArrayList<DeviceItem>()));
        super.onDestroy();
    }

    @Override
    protected void onAirkanReady() {
        Log.i(TAG, "onAirkanReady");
        updateDeviceList();
    }

    /**
     * Works in two passes. First it keeps items that have data and are not local. Then it sets
     * onlineWifi when the item's bssid equals the BSSID of a scan result with a non-empty SSID, a
     * non-empty BSSID and no [IBSS] ad-hoc flag. The match is case-sensitive. The flag is only
     * ever set and never cleared, so an item object reused by a later showDevices keeps a true
     * value.
     */
    private void markOnlineWifi(List<DeviceItem> deviceList) {
        List<DeviceItem> adapterDatas = new ArrayList<DeviceItem>();
        for (DeviceItem adapterData : deviceList) {
            if (adapterData.parcelData != null && !adapterData.local) {
                adapterDatas.add(adapterData);
            }
        }
        for(DeviceItem adapterData : adapterDatas) {
            if (adapterData.parcelData != null) {
                // Needs scanResults to be non-null; showDevices guarantees this by substituting an
                // empty list.
                for(ScanResult scan : scanResults) {
                    if (scan.SSID != null && scan.SSID.length() != 0 &&
                            !scan.capabilities.contains("[IBSS]")) {
                        if (scan.BSSID != null && scan.BSSID.length() != 0) {
                            if (adapterData.parcelData.bssid != null && adapterData.parcelData.bssid.equals(scan.BSSID)) {
                                adapterData.onlineWifi = true;
                            }
                        }
                    }
                }
            }
        }
    }

    public boolean isAirkanRequired() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The first back press only hides an open widget; the next one leaves the activity.
        if (manageWidget != null && manageWidget.isShowing()) {
            manageWidget.setVisibility(View.INVISIBLE);
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected String getActivityName() {
        // This name is attached to the rename and delete statistics reports.
        return "DeviceManagementActivity";
    }

    /**
     * Rebuilds all items from the device manager on each call, so flags set on earlier items
     * (remote, onlineWifi) start again from false. The local list is drawn immediately, and the
     * remote list is redrawn once the online query answers.
     */
    public void updateDeviceList() {
        Log.i(TAG, "updateInput");
        List<ParcelDeviceData> input = new ArrayList<ParcelDeviceData>();

        // queryBinders fills the passed list in place.
        getDeviceManager().queryBinders(input);
        Log.i(TAG, "updateInput input.size:" + input.size());
        List<DeviceItem> adapterDatas = new ArrayList<DeviceItem>();
        for (ParcelDeviceData deviceData : input) {
            DeviceItem adapterData = new DeviceItem();
            adapterData.parcelData = deviceData;
            if (adapterData != null) {
                Log.i(TAG, "parcel data, mac: " + deviceData.mac + " name:" + deviceData.name + " isLocal: " + deviceData.local + " isOnline: " + deviceData.online + " bssid: "
                        + deviceData.bssid +  " ssid: " + deviceData.ssid + "  wol: " + deviceData.wol + " aMac: " + deviceData.amac + " pid: " + deviceData.platformId);
            }
            adapterDatas.add(adapterData);
        }
        // With no bound devices, the grid gets an empty adapter directly, with no placeholder cell
        // and no remote query.
        if (!adapterDatas.isEmpty()) {
            final List<DeviceItem> localAdapterDatas = new ArrayList<DeviceItem>();
            final List<DeviceItem> remoteAdapterDatas = new ArrayList<DeviceItem>();
            for(DeviceItem adapterData : adapterDatas) {
                // local 0 goes to the remote list; every other value is treated as local. The
                // item's local flag mirrors this, and markOnlineWifi relies on it.
                if (adapterData.parcelData.local == 0) {
                    Log.i(TAG, "remoteAdapterDatas.add: " + adapterData.parcelData.mac);
                    adapterData.listed = false;
                    adapterData.local = false;
                    remoteAdapterDatas.add(adapterData);
                } else {
                    adapterData.listed = true;
                    adapterData.local = true;
                    localAdapterDatas.add(adapterData);
                }
            }
            // First draw, using only the status the device manager reports, so the grid does not
            // wait for the network.
            showDevices(localAdapterDatas, remoteAdapterDatas);

            // Registered before fetchInfo so the reply reaches this listener. The listener
            // captures the two final lists, letting it flip flags on the same item objects that
            // were already drawn.
            RemoteAccessProvider.getInstance().setJsonListener(new RemoteAccessUtils.JsonListener() {
                @Override
                public void onResponse(JSONObject obj) {
                    if (obj != null) {
                        Log.i(TAG, "received query result: " + obj.toString());
                        try {
                            // Status 0 means success; data holds objects with a boolean online and
                            // a string deviceId.
                            int status = obj.getInt("status");
                            if(status == 0) {
                                JSONArray array = obj.getJSONArray("data");
                                for(int i = 0; i < array.length(); i++) {
                                    JSONObject deviceJson = array.getJSONObject(i);
                                    boolean online = deviceJson.getBoolean("online");
                                    if (online) {
                                        String deviceKey = deviceJson.getString("deviceId");
                                        for (DeviceItem ai : remoteAdapterDatas) {
                                            String mKey = RcSettings.deviceKey(ai.getParcelData());
                                            // Keys are compared ignoring case. Example: reply
                                            // deviceId matches RcSettings.deviceKey of a remote
                                            // item, so that item gets online 1 and remote true. On
                                            // redraw its tap then calls setDeviceActive, and its
                                            // rename goes through RemoteAccessProvider.
                                            if (deviceKey.equalsIgnoreCase(mKey)) {
                                                ai.getParcelData().online = 1;
                                                ai.setRemote(true);
                                                Log.i(TAG, "remote device online: " + ai.getParcelData().name);
                                            }
                                        }
                                    }
                                }
                                // Redraw after the flags change; showDevices posts to the handler,
                                // so calling it from the listener's thread is fine.
                                showDevices(localAdapterDatas, remoteAdapterDatas);
                            }else {
                                Log.e(TAG, "query online device result error");
                            }
                        } catch (JSONException e) {
                            // A malformed reply is only logged, and the first draw stays on
                            // screen. A null reply is ignored in the same way.
                            e.printStackTrace();
                        }
                    }
                }
            });
            RemoteAccessProvider.getInstance().fetchInfo();
        }else{
            DeviceAdapter adapter = new DeviceAdapter(adapterDatas);
            deviceGridView.setAdapter(adapter);
        }
    }

    /**
     * Safe to call from any thread because the body is posted to the main handler. Example: 2
     * local and 1 remote item give 4 cells, and the fourth is the add-device placeholder.
     */
    private void showDevices(final List<DeviceItem> localAdapterDatas, final List<DeviceItem> remoteAdapterDatas) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<DeviceItem> items = new ArrayList<DeviceItem>();
                if (localAdapterDatas != null) {
                    items.addAll(localAdapterDatas);
                }
                if (remoteAdapterDatas != null)
                    items.addAll(remoteAdapterDatas);
                DeviceItem addAdapterData = new DeviceItem();
                items.add(addAdapterData);//empty device item for add device button
                // getScanResults can return null, for example when scanning is unavailable, hence
                // the empty-list substitute that markOnlineWifi needs.
                scanResults = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getScanResults();
                if (scanResults == null) {
                    scanResults = new ArrayList<ScanResult>();
                }
                // Runs over the whole list including the placeholder; the first pass inside skips
                // it because its parcelData is null.
                markOnlineWifi(items);
                deviceGridView.setAdapter(new DeviceAdapter(items));

                DeviceAdapter adapter = new DeviceAdapter(items);
                deviceGridView.setAdapter(adapter);
            }
        });
    }

    /**
     * Per-cell state. parcelData is null only for the add-device placeholder. local comes from the
     * binder's local field at build time, onlineWifi from markOnlineWifi, and remote from the
     * online query. The remote flag picks the rename route in showRenameDialog.
     */
    public static class DeviceItem {
        private ParcelDeviceData parcelData;
        private boolean selected = false;
        private boolean local = false;
        private boolean onlineWifi = false;
        private boolean remote = false;
        private boolean listed = false;

        public ParcelDeviceData getParcelData() {
            return parcelData;
        }

        public void setRemote(boolean remote) {
            this.remote = remote;
        }
    }

    /**
     * Blocking GET with a new client per call. It must run off the main thread, as Android rejects
     * network calls there. A thrown exception leaves the response null, which is logged as status
     * -1. Only HTTP 200 returns true.
     */
    private static boolean sendHttpRequest(String getURL)
    {
        Log.i(TAG, "sendHttpRequest: " + getURL);
        HttpGet httpGet = new HttpGet(getURL);
        HttpClient mHttpClient = new DefaultHttpClient();
        HttpResponse mHttpResponse = null;
        try
        {
            mHttpResponse = mHttpClient.execute(httpGet);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Shuts the connection manager down right after the single request, because the client is
        // not reused.
        mHttpClient.getConnectionManager().shutdown();
        int httpstatus = 0;
        if (mHttpResponse == null)
        {
            httpstatus = -1;
        }
        else
        {
            httpstatus = mHttpResponse.getStatusLine().getStatusCode();
        }
        Log.i(TAG, "ResponseStatus: " + httpstatus);
        boolean result = (httpstatus == HttpStatus.SC_OK);
        return result;
    }

    /**
     * Runs the rename on a new thread against the device's address on port 6095. The name is
     * URL-encoded as UTF-8, and the request carries a millisecond timestamp and a signature from
     * VideoUtils.buildSignature over the timestamp and name. The callback fires on that worker
     * thread, so callers post UI work to the handler.
     */
    private static void sendRenameRequest(final String mDeviceIp, final String mNewName, final ResultCallback callback)
    {

        Thread networkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String mUrl = null;
                long timeStamp = System.currentTimeMillis();
                String sign = VideoUtils.buildSignature(String.valueOf(timeStamp), mNewName);
                try
                {
                    mUrl = String.format(
                            "http://%s:6095/general?action=modifyDeviceName&name=%s&ts=%s&sign=%s",
                            mDeviceIp, URLEncoder.encode(mNewName, "UTF-8"), String.valueOf(timeStamp), sign);
                } catch (UnsupportedEncodingException e1)
                {
                    e1.printStackTrace();
                }
                Log.i(TAG, " set device name: " + mUrl);

                boolean result = sendHttpRequest(mUrl);

                if (callback != null) {
                    callback.onResult(result);
                }

            }
        });
        networkThread.start();
    }

    /**
     * Opens the rename editor for one device. Integer.valueOf throws NumberFormatException if
     * protVerText is not a decimal integer. The version picks the route: below 0x01000118 the new
     * name is stored only locally through setBinderInfo. At or above it, the device itself is
     * renamed, remotely through RemoteAccessProvider when the item is remote, otherwise over HTTP.
     * The local copy is updated only after success.
     */
    private void showRenameDialog(final DeviceItem adapterData) {
        final int version = Integer.valueOf(adapterData.getParcelData().protVerText);
        final boolean isRemote = adapterData.remote;
        int isOnline = adapterData.getParcelData().online;
        final String deviceName = adapterData.getParcelData().name;

        manageWidget.setConfirmTextViewText("\u786e\u5b9a");
        // Request code 200 with the rename layout; the result string passed to onConfirm is the
        // edited text from the edit text view.
        manageWidget.show(200, R.layout.edit_rename_device, R.id.edit_rename_device_edittext, adapterData, new DeviceManageWidgetV4.ActionListenerV4() {
            @Override
            public void onConfirm(int requestCode, DeviceItem adapterData, String result) {
                Log.i(TAG, "new Name: " + result);
                final String newName  = result;
                if (adapterData != null && newName != null) {
                    ParcelDeviceData parcelData = adapterData.getParcelData();
                    // A name equal to the current one, ignoring case, only shows a toast and stops
                    // here.
                    if (newName.equalsIgnoreCase(deviceName)) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "\u8bbe\u5907\u540d\u76f8\u540c\uff0c\u4e0d\u7528\u4fee\u6539",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }else {
                        final String mac = parcelData.mac;
                        // Example: a protVerText of 16777495 (0x01000117) stays local, while
                        // 16777496 (0x01000118) sends the rename to the device.
                        if (version < 0x01000118) {
                            getDeviceManager().setBinderInfo(mac, newName);
                            AssistantStatistics statProxy = AssistantStatistics.getAppVersion();
                            statProxy.reportDevice(AssistantStatistics.DeviceAction.RENAME,
                                    AssistantStatistics.InstallType.MANUAL, getActivityName());
                            updateDeviceList();
                        }else {
                            if (isRemote) {
                                RemoteAccessProvider.getInstance().modifyDeviceName(DeviceManagementActivityV4.this, RcSettings.deviceKey(adapterData.getParcelData()),
                                        newName, new RemoteAccessUtils.ResultCallback() {
                                    @Override
                                    public void onResult(final String mResult) {
                                        Log.i(TAG, "remote change name result: " + mResult);
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String toastHint = "\u8bbe\u5907\u8fdc\u7a0b\u6539\u540d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                                                // Success only when the reply equals "modify name
                                                // success" ignoring case; any other reply, including
                                                // null, keeps the failure hint and leaves the stored
                                                // name unchanged.
                                                if ("modify name success".equalsIgnoreCase(mResult)) {
                                                    toastHint = "\u8bbe\u5907\u8fdc\u7a0b\u6539\u540d\u6210\u529f";
                                                    getDeviceManager().setBinderInfo(mac, newName);
                                                    AssistantStatistics statProxy = AssistantStatistics.getAppVersion();
                                                    statProxy.reportDevice(AssistantStatistics.DeviceAction.RENAME,
                                                            AssistantStatistics.InstallType.MANUAL, getActivityName());
                                                    updateDeviceList();
                                                }
                                                Toast.makeText(getApplicationContext(), toastHint,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                                return;
                            }else {
                                // The local route uses the device's LAN address; its callback
                                // arrives on the worker thread, so everything that touches views
                                // or the device manager is posted to the handler.
                                sendRenameRequest(adapterData.getParcelData().address, newName, new ResultCallback() {
                                    @Override
                                    public void onResult(final boolean success) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                String toastHint = "\u8bbe\u5907\u672c\u5730\u6539\u540d\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                                                if (success) {
                                                    toastHint = "\u8bbe\u5907\u672c\u5730\u6539\u540d\u6210\u529f";
                                                    getDeviceManager().setBinderInfo(mac, newName);
                                                    AssistantStatistics statProxy = AssistantStatistics.getAppVersion();
                                                    statProxy.reportDevice(AssistantStatistics.DeviceAction.RENAME,
                                                            AssistantStatistics.InstallType.MANUAL, getActivityName());
                                                    updateDeviceList();
                                                }
                                                Toast.makeText(getApplicationContext(), toastHint,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                });
                            }
                        }
                    }
                }
                // Closes the keyboard after the remote and local requests have been started,
                // without waiting for their answers.
                hideSoftInput();
            }

            @Override
            public void onCancel(int requestCode, DeviceItem adapterData) {
                hideSoftInput();
            }
        });
    }

    /**
     * Carries the HTTP outcome of sendRenameRequest, invoked on its worker thread.
     */
    private interface ResultCallback {
        public void onResult(boolean result);
    }

    /**
     * Adapter over the given list. The list is not copied, so flag changes on its items show up on
     * the next notify.
     */
    private class DeviceAdapter extends BaseAdapter {

        private List<DeviceItem> items = new ArrayList<DeviceItem>();

        /**
         * Stores the caller's list reference itself; the field's initial empty list is replaced at
         * once.
         */
        public DeviceAdapter(List<DeviceItem> items) {
            this.items = items;

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.my_device_gridview_item_v4, null);
                viewHolder = new DeviceViewHolder(convertView);
            }else {
                viewHolder =(DeviceViewHolder) convertView.getTag();
            }

            convertView.setTag(viewHolder);

            final DeviceItem item = (DeviceItem) getItem(position);
            final boolean addDeviceStatus = item.parcelData == null;
            viewHolder.getAddDeviceGroup().setVisibility(addDeviceStatus ? View.VISIBLE : View.INVISIBLE);
            viewHolder.getEditDeviceGroup().setVisibility(addDeviceStatus ? View.INVISIBLE : View.VISIBLE);
            viewHolder.getDeviceGroup().setVisibility(addDeviceStatus ? View.INVISIBLE : View.VISIBLE);
            // Overrides the placeholder-based setting just above, so the edit group's visibility
            // depends on editMode alone.
            viewHolder.getEditDeviceGroup().setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
            viewHolder.getRemoteStatusGroup().setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
            viewHolder.getDeleteImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "getDeleteImageView OnClickListener");
                }
            });
            viewHolder.getEditImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e(TAG, "getEditImageView OnClickListener");
                }
            });

            // Fresh layout params for the name on every bind: below the separator with a top
            // margin, left-aligned with side margins in edit mode, centered otherwise.
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rl.addRule(RelativeLayout.BELOW, R.id.my_device_gridview_item_seperate_imageview);
            rl.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_27);

            if (editMode) {
                // In edit mode the whole placeholder cell is hidden, so the add-device entry
                // disappears while editing.
                viewHolder.getRootView().setVisibility(addDeviceStatus ? View.INVISIBLE : View.VISIBLE);
                rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rl.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_40);
                rl.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_125);
            }else {
                viewHolder.getRootView().setVisibility(View.VISIBLE);
                rl.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rl.rightMargin = 0;
            }
            viewHolder.getDeviceNameTextView().setLayoutParams(rl);
            if (item.parcelData != null) {
                String name = item.parcelData.name;
                String alias = item.parcelData.alias;
                // A null or blank alias falls back to the device name, the same rule the Wi-Fi
                // switch path uses.
                if (alias == null || alias.trim().equals("")) {
                    alias = name;
                }
                viewHolder.getDeviceNameTextView().setText(alias);
                int platformId = item.parcelData.platformId;
                ParcelDeviceData parcelData = item.parcelData;
                // Items with platformId 600 or above get the TV icons, lower ones the box icons.
                boolean isTv = platformId >= 600;
                int icon, color, wifiIcon, rcColor;

                //check if need show edit
                if (editMode) {
                    viewHolder.getDeviceNameTextView().setTextColor(getResources().getColor(R.color.device_name_normal));
                    viewHolder.getWifiImageView().setImageResource(R.drawable.devices_icon_wifi_normal_v4);
                    viewHolder.getSsidTextView().setText(item.parcelData.ssid);
                    viewHolder.getSsidTextView().setTextColor(getResources().getColor(R.color.ssid_normal));
                    icon = isTv ? R.drawable.devices_icon_tv_normal_v4: R.drawable.devices_icon_box_normal_v4;
                    viewHolder.getDeviceImageView().setImageResource(icon);
                }else {
                    boolean deviceInLan = (parcelData.local == 1);
                    boolean localOnline = (parcelData.online == 1);

                    ParcelDeviceData connectDevice = getSelectedDevice();
                    String connectDeviceId = "";
                    if (connectDevice != null) {
                        connectDeviceId = connectDevice.mac;
                    }
                    String deviceId = parcelData.mac;

                    boolean isConnected = false;
                    if (connectDeviceId != null) {
                        isConnected = deviceInLan && localOnline && connectDeviceId.equals(deviceId);
                    }

                    Log.i(TAG, "parcelData.platformID: " + platformId + " name: " + parcelData.name + " alias: " + parcelData.alias + "connectDeviceId: " + connectDeviceId + " deviceId: " + deviceId);
                    Log.i(TAG, "parcelData.platformID:  ssid " + parcelData.ssid + " bssid " + parcelData.bssid + " wifikeyset " + parcelData.keyset + " adapterData.mOnlineWifi:" + item.onlineWifi);
                    // The cascade mirrors the tap handler. Connected gives focus styling. Online
                    // but not selected gives normal styling. In LAN and offline gives disabled
                    // styling. Out of LAN with a matching scan gives normal styling. Anything else
                    // gives disabled styling. Each branch sets the remote status group to
                    // invisible.
                    if (isConnected) {
                        icon = isTv ? R.drawable.devices_icon_tv_focus_v4: R.drawable.devices_icon_box_focus_v4;
                        viewHolder.getRemoteStatusGroup().setVisibility(View.INVISIBLE);
                        color = getResources().getColor(R.color.ssid_connected);
                        wifiIcon = R.drawable.devices_icon_wifi_focus_v4;
                        rcColor = getResources().getColor(R.color.device_name_connected);
                    }else {
                        if (localOnline) {
                            icon = isTv ? R.drawable.devices_icon_tv_normal_v4: R.drawable.devices_icon_box_normal_v4;
                            viewHolder.getRemoteStatusGroup().setVisibility(View.INVISIBLE);
                            color = getResources().getColor(R.color.ssid_normal);
                            wifiIcon = R.drawable.devices_icon_wifi_normal_v4;
                            rcColor = getResources().getColor(R.color.device_name_normal);
                        }else {
                            if (deviceInLan) {
                                icon = isTv ? R.drawable.devices_icon_tv_disable_v4: R.drawable.devices_icon_box_disable_v4;
                                viewHolder.getRemoteStatusGroup().setVisibility(View.INVISIBLE);
                                color = getResources().getColor(R.color.ssid_offline);
                                wifiIcon = R.drawable.devices_icon_wifi_disable_v4;
                                rcColor = getResources().getColor(R.color.device_name_offline);
                            }else {
                                if (item.onlineWifi) {
                                    icon = isTv ? R.drawable.devices_icon_tv_normal_v4: R.drawable.devices_icon_box_normal_v4;
                                    viewHolder.getRemoteStatusGroup().setVisibility(View.INVISIBLE);
                                    color = getResources().getColor(R.color.ssid_normal);
                                    wifiIcon = R.drawable.devices_icon_wifi_normal_v4;
                                    rcColor = getResources().getColor(R.color.device_name_normal);
                                }else {
                                    icon = isTv ? R.drawable.devices_icon_tv_disable_v4: R.drawable.devices_icon_box_disable_v4;
                                    viewHolder.getRemoteStatusGroup().setVisibility(View.INVISIBLE);

                                    viewHolder.getRemoteStatusTextView().setText("\u8fdc\u7a0b");
                                    color = getResources().getColor(R.color.ssid_offline);
                                    wifiIcon = R.drawable.devices_icon_wifi_disable_v4;
                                    rcColor = getResources().getColor(R.color.device_name_offline);
                                }
                            }
                        }
                    }
                    // Every branch of the cascade assigns all four values, so they are always set
                    // before use here.
                    viewHolder.getDeviceNameTextView().setTextColor(rcColor);
                    viewHolder.getWifiImageView().setImageResource(wifiIcon);
                    viewHolder.getSsidTextView().setText(item.parcelData.ssid);
                    viewHolder.getSsidTextView().setTextColor(color);
                    viewHolder.getDeviceImageView().setImageResource(icon);
                }
            }

            // Renaming is refused with a toast when the device has version 0x01000118 or later and
            // is not online, since that route needs the device to answer. Older versions may be
            // renamed while offline, because only the local copy changes.
            viewHolder.getEditImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int version = Integer.valueOf(item.getParcelData().protVerText);
                    boolean isRemote = item.remote;
                    int isOnline = item.getParcelData().online;
                    Log.i(TAG, "Edit adapterData: " + item.getParcelData().name + " isOnline: " + isOnline + " version: " + version + " isRemote: " + isRemote);

                    if (version >= 0x01000118 && isOnline != 1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "\u8bbe\u5907\u79bb\u7ebf\uff0c\u4e0d\u80fd\u6539\u540d",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }else {
                        showRenameDialog(item);
                    }
                }
            });

            // Asks for confirmation with request code 100 and the delete layout before removing
            // the binder.
            viewHolder.getDeleteImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "DeleteImageView onClick");
                    manageWidget.setConfirmTextViewText("\u786e\u5b9a");
                    manageWidget.show(100, R.layout.confirm_delete_device, 0, item, new DeviceManageWidgetV4.ActionListenerV4() {
                        @Override
                        public void onConfirm(int requestCode, DeviceItem adapterData, String result) {
                            if (adapterData != null) {
                                ParcelDeviceData parcelData = adapterData.getParcelData();
                                String macToRemove = parcelData.mac;
                                if (parcelData != null && macToRemove != null) {
                                    String curMac = DeviceManagementActivityV4.this.getConnectedMac();
                                    Log.i(TAG, "remove mac : "+ macToRemove +" connected mac: " + curMac);
                                    // Deleting the currently connected device first releases the
                                    // connection, so the base is not left attached to a removed
                                    // binder.
                                    if (curMac != null && curMac.equals(macToRemove)) {
                                        //disconnect current device
                                        releaseAirkan();
                                    }
                                    getDeviceManager().removeBinder(macToRemove);
                                    AssistantStatistics statProxy = AssistantStatistics.getAppVersion();
                                    statProxy.reportDevice(AssistantStatistics.DeviceAction.DELETE, AssistantStatistics.InstallType.MANUAL, getActivityName());
                                }
                                // Rebuilds the grid from the device manager after the removal.
                                updateDeviceList();
                            }
                        }

                        @Override
                        public void onCancel(int requestCode, DeviceItem adapterData) {

                        }
                    });

                }
            });

            return convertView;
        }
    }

    /**
     * Caches each child view on first access through findViewById, so a recycled cell does its
     * lookups only once. It is stored as the cell's tag by getView.
     */
    private class DeviceViewHolder {
        private View rootView;
        private View addDeviceGroup;
        private View deviceGroup;
        private TextView deviceNameTextView;
        private TextView ssidTextView;
        private TextView remoteStatusTextView;

        private View editDeviceGroup;
        private View remoteStatusGroup;
        private ImageView deviceImageView;
        private ImageView wifiImageView;
        private ImageView deleteImageView;
        private ImageView editImageView;

        public DeviceViewHolder(View view) {
            this.rootView = view;
        }

        public View getRootView() {
            return rootView;
        }

        public ImageView getEditImageView() {
            if (editImageView == null) {
                editImageView = (ImageView)rootView.findViewById(R.id.my_device_gridview_item_edit_imageview);
            }
            return editImageView;
        }

        public ImageView getDeleteImageView() {
            if (deleteImageView == null) {
                deleteImageView = (ImageView)rootView.findViewById(R.id.my_device_gridview_item_delete_imageview);
            }
            return deleteImageView;
        }

        public View getRemoteStatusGroup() {
            if (remoteStatusGroup == null) {
                remoteStatusGroup = rootView.findViewById(R.id.my_device_gridview_item_remote_status_group);
            }
            return remoteStatusGroup;
        }

        public ImageView getWifiImageView() {
            if (wifiImageView == null) {
                wifiImageView = (ImageView)rootView.findViewById(R.id.my_device_gridview_item_wifi_imageview);
            }
            return wifiImageView;
        }

        public ImageView getDeviceImageView() {
            if (deviceImageView == null) {
                deviceImageView  = (ImageView)rootView.findViewById(R.id.my_device_gridview_item_device_imageview);
            }
            return deviceImageView;
        }

        public TextView getDeviceNameTextView() {
            if (deviceNameTextView == null) {
                deviceNameTextView = (TextView)rootView.findViewById(R.id.my_device_gridview_item_device_name_textview);
            }
            return deviceNameTextView;
        }

        public TextView getSsidTextView() {
            if (ssidTextView == null) {
                ssidTextView = (TextView)rootView.findViewById(R.id.my_device_gridview_item_ssid_textview);
            }
            return ssidTextView;
        }

        public TextView getRemoteStatusTextView() {
            if (remoteStatusTextView == null) {
                remoteStatusTextView = (TextView)rootView.findViewById(R.id.my_device_gridview_item_remote_status_textview);
            }
            return remoteStatusTextView;
        }

        public View getDeviceGroup() {
            if (deviceGroup == null) {
                deviceGroup  = rootView.findViewById(R.id.my_device_gridview_item_device_group);
            }
            return deviceGroup;
        }

        public View getAddDeviceGroup() {
            if (addDeviceGroup == null) {
                addDeviceGroup = rootView.findViewById(R.id.my_device_gridview_item_add_device_group);
            }
            return addDeviceGroup;
        }

        public View getEditDeviceGroup() {
            if (editDeviceGroup == null) {
                editDeviceGroup = rootView.findViewById(R.id.my_device_gridview_item_edit_device_group);
            }
            return editDeviceGroup;
        }
    }
}
