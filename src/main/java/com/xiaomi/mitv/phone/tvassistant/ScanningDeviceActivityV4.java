/*
 * Lists the TVs and boxes that the device manager reports for the current Wi-Fi network, leaving
 * out those already bound, and binds the one the user taps. onCreate reads the SSID, builds the
 * views, starts the scanning animation and queues a 10-second timeout message. onResume, the
 * device-list listener and the retry button all call refreshDevices. refreshDevices queries
 * discovered devices and existing binders, drops already-bound ones by MAC, then updates the
 * count, the visibility state and the adapter. The timeout handler swaps the scanning widget for
 * the no-device view only if the widget is still visible.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ScanningDevicesWidgetV4;

import java.util.ArrayList;
import java.util.List;

public class ScanningDeviceActivityV4 extends MilinkActivity {
    private RCTitleBarV3 titleBar;
    private View noDeviceView;
    private View resultView;
    private TextView scanningView;
    private TextView retryView;
    private ScanningDevicesWidgetV4 scanningWidget;
    private TextView deviceCountView;
    private ListView deviceListView;

    private String addNewDeviceTitle;
    private String defaultTitle;

    /**
     * Stays empty when getConnectionInfo returns null, so the header and the scanning widget still
     * get a string.
     */
    private String ssid = "";

    /**
     * Ignores the list it is handed except to log its size, and rebuilds everything from the
     * device manager through refreshDevices.
     */
    private com.evlerio.phone.remotecontroller.airkan.AirkanClient.DeviceListListener airkanListener = new com.evlerio.phone.remotecontroller.airkan.AirkanClient.DeviceListListener() {
        @Override
        public void onDeviceListChanged(List<ParcelDeviceData> result) {
            Log.i(getActivityName(), "onAirkanDeviceChanged, result size: " + result.size());
            refreshDevices();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning_devices_v4);
        applyDarkStatusBar();
        initViews();
    }

    /**
     * Loads the title string and the current SSID. It must run before initViews, which reads both
     * addNewDeviceTitle and ssid.
     */
    private void applyDarkStatusBar() {
        addNewDeviceTitle = getResources().getString(R.string.add_new_device);
        defaultTitle = addNewDeviceTitle;

        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // Strip the quotes Android puts around the SSID
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")
                    && ssid.length() > 2) {
                // Example: the SSID "\"HomeNet\"" has length 9, and substring(1, 8) gives HomeNet.
                // The length check keeps a lone quote character, which both starts and ends with a
                // quote, from reaching substring(1, 0).
                ssid = ssid.substring(1, ssid.length()-1);
                Log.e("ScanningDeviceActivityV4", "ssid: " + ssid);
            }
        }
    }

    private void initViews() {
        titleBar = findViewById(R.id.activity_scanning_devices_v3_titlebar);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setLeftTitle(addNewDeviceTitle);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanningDeviceActivityV4.this.finish();
            }
        });

        noDeviceView = findViewById(R.id.activity_scanning_devices_v4_no_found_devices);
        resultView = findViewById(R.id.activity_scanning_devices_v4_result_group);
        scanningView = (TextView)findViewById(R.id.activity_scanning_devices_scanning_textview);
        retryView = (TextView)findViewById(R.id.activity_scanning_devices_v4_nodevice_retry_textview);

        // Puts the screen back into the scanning state, refreshes at once and re-arms the same
        // 10-second timeout. If the refresh finds devices, updateEmptyState hides the widget
        // again, so the later timeout does nothing.
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noDeviceView.setVisibility(View.INVISIBLE);
                scanningView.setVisibility(View.VISIBLE);
                scanningWidget.setVisibility(View.VISIBLE);

                refreshDevices();

                scanningWidget.startScanning();
                timeoutHandler.sendEmptyMessageDelayed(100, 10000);
            }
        });

        deviceCountView = (TextView)findViewById(
                R.id.activity_scanning_devices_v4_listheader_device_count_textview);

        deviceListView = (ListView)findViewById(R.id.activity_scanning_result_listview);
        setDeviceListListener(airkanListener);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The adapter holds the filtered list, so the position maps to a device that is
                // not yet bound.
                ParcelDeviceData deviceData = (ParcelDeviceData)adapterView.getAdapter().getItem(position);
                String key = getDeviceMac(deviceData);
                // Defaults to MANUAL and becomes QUICK only when the launching intent carries
                // "quick" set to true.
                AssistantStatistics.InstallType type = AssistantStatistics.InstallType.MANUAL;
                Intent intent = getIntent();
                if (intent != null && intent.hasExtra("quick")) {
                    boolean quick = intent.getBooleanExtra("quick", false);
                    if (quick) {
                        type = AssistantStatistics.InstallType.QUICK;
                    }
                }
                Log.i(getActivityName(), "onItemClick, add binder: " + key + " MANAGEMENT TYPE: " + type);
                AssistantStatistics.getInstance(ScanningDeviceActivityV4.this).reportDevice(AssistantStatistics.DeviceAction.ADD,
                        type, getActivityName());
                // Binds by the same MAC key used for filtering, so the device will be filtered out
                // on any later refresh.
                getDeviceManager().addBinder(key);

                finish();
            }
        });

        TextView ssidView = (TextView)findViewById(
                R.id.activity_scanning_devices_v4_listheader_ssid_textview);
        ssidView.setText(ssid);
        scanningWidget = (ScanningDevicesWidgetV4)findViewById(R.id.activity_scanning_devices_widget);
        scanningWidget.setSSID(ssid);
        scanningWidget.startScanning();

        // Message code 100 after 10000 ms. Its handler compares against the same code.
        timeoutHandler.sendEmptyMessageDelayed(100, 10000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs right after onCreate, so the first list is built here rather than in
        // initViews.
        refreshDevices();
    }

    // Scan timeout: if still scanning, show the "no device found" view
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {

                // The widget is still visible only while no refresh has found a device, because
                // updateEmptyState hides it once the list is non-empty.
                if (scanningWidget.getVisibility() == View.VISIBLE) {
                    scanningWidget.setVisibility(View.INVISIBLE);
                    scanningView.setVisibility(View.INVISIBLE);

                    noDeviceView.setVisibility(View.VISIBLE);
                }

            }
        }
    };

    /**
     * Does nothing at all when getDeviceManager returns null, so the views keep their previous
     * state.
     */
    private void refreshDevices() {

        ArrayList<ParcelDeviceData> deviceList = new ArrayList<>();

        ArrayList<ParcelDeviceData> binderList = new ArrayList<>();

        if (getDeviceManager() != null) {
            try {
                // A query failure is only printed, and the method carries on with whatever
                // deviceList holds, possibly nothing, which then reads as an empty result.
                getDeviceManager().queryDevices(deviceList);
            } catch (AirkanException e) {
                e.printStackTrace();
            }
            for (ParcelDeviceData deviceData : deviceList) {
                Log.i(getActivityName(), "scan local parcel , name: " + deviceData.name
                        + " mac: " + getDeviceMac(deviceData));
            }

            getDeviceManager().queryBinders(binderList);

            Log.e(getActivityName(),
                    "device list size: " + deviceList.size() + " binder device list: " + binderList.size());

            List<ParcelDeviceData> filteredList = new ArrayList<>();

            // Example: scanned devices A and B with binders [B] leave filteredList [A]. The header
            // then shows a count of 1 and the result view is made visible.
            for (ParcelDeviceData deviceData : deviceList) {

                if (!isAlreadyAdded(deviceData, binderList)) {
                    filteredList.add(deviceData);
                }
            }

            // Builds the count label from the filtered size, for example 2 gives 找到2个设备.
            deviceCountView.setText("找到" + filteredList.size() + "个设备");

            updateEmptyState(filteredList.isEmpty());

            // A new adapter is set on every refresh, so the list always mirrors the latest query.
            deviceListView.setAdapter(new DeviceListAdapter(filteredList));

        }
    }

    /**
     * Compares the scanned device's key from getDeviceMac with the binder's raw mac field. A null
     * on either side never matches, so such a device stays listed. An empty binder list returns
     * false.
     */
    private boolean isAlreadyAdded(ParcelDeviceData deviceData, ArrayList<ParcelDeviceData> binderList) {
        for (ParcelDeviceData binderData : binderList) {
            String binderKey = binderData.mac;
            String scannedKey = getDeviceMac(deviceData);
            if (binderKey != null && scannedKey != null && scannedKey.equals(binderKey)) {
                return true;
            }
        }

        return false;
    }

    private class DeviceListAdapter extends BaseAdapter {

        private List<ParcelDeviceData> items = new ArrayList<>();

        public DeviceListAdapter(List<ParcelDeviceData> items) {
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
            // Every id is 0, which is harmless here because the click handler looks items up by
            // position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A recycled row already carries its holder in the tag, so only new rows are inflated.
            // The tag is set again on both paths.
            if (convertView == null) {
                convertView = LayoutInflater.from(ScanningDeviceActivityV4.this.getApplicationContext())
                        .inflate(R.layout.scan_device_listview_item, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.setTag(holder);

            ParcelDeviceData deviceData = (ParcelDeviceData) getItem(position);

            // Example: platformId 600 gets the TV icon and 599 gets the box icon.
            if (deviceData.platformId >= 600) {
                holder.getIconView().setImageResource(R.drawable.devices_icon_tv_small);
            } else {
                holder.getIconView().setImageResource(R.drawable.devices_icon_box_small);
            }
            holder.getNameView().setText(deviceData.name);

            return convertView;
        }
    }

    @Override
    protected String getActivityName() {
        // Used as the log tag and as the source name in the statistics report.
        return "ScanningDeviceActivity";
    }

    public boolean isTitleBarEnabled() {
        return true;
    }

    /**
     * Hides the no-device view for a non-empty list but never shows it. Showing it is left to the
     * timeout handler. An empty list shows the scanning widget and text and hides the results.
     */
    private void updateEmptyState(boolean empty) {

        if (!empty) {
            noDeviceView.setVisibility(View.INVISIBLE);
        }
        resultView.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        scanningWidget.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
        scanningView.setVisibility(empty ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Looks up each child view on first use and caches it, so recycled rows skip repeated
     * findViewById calls.
     */
    private class ViewHolder {
        private View itemView;

        private ImageView iconView;
        private TextView nameView;

        public ImageView getIconView() {
            if (iconView == null) {
                iconView = (ImageView)itemView.findViewById(R.id.scan_device_device_icon_imageview);
            }

            return iconView;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView)itemView.findViewById(R.id.scan_device_device_name_textview);
            }

            return nameView;
        }

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

}
