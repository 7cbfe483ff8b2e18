/*
 * Lists the TV devices bound to this phone and lets the user switch the active one.
 * refreshDeviceList queries the bound devices and marks as selected the one whose MAC matches the
 * connected device. It orders the rows selected first, then available ones (online and state both
 * non-zero), then the rest, and installs a new adapter. It runs when the base class reports
 * readiness and on every device list update. Tapping an available row that is not selected
 * activates that device and closes the screen, the header images go back or open settings,
 * scanning and device management, and a message callback keeps the status text in step with the
 * connected device name.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.adapter.DeviceItemAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for selecting binder device to connect.
 */
public class BinderDeviceSelectionActivity extends MilinkActivity {
    /**
     * Gets a new adapter on every refresh.
     */
    private ListView deviceListView;
    private TextView statusTextView;
    private int deviceIndex = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_binder_device_selection);

        setupViews();
    }

    /**
     * Wires the click handlers and the two callbacks; refreshDeviceList relies on the
     * deviceListView found here.
     */
    private  void setupViews() {
        deviceListView = (ListView) findViewById(R.id.binder_devices_selection_v3_listview);
        ImageView imageView =  (ImageView) findViewById(R.id.rc_gresture_mibox_v2_device_imageview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        statusTextView = (TextView) findViewById(R.id.rc_gesture_playing_title_textview);
        statusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        imageView =  (ImageView) findViewById(R.id.rc_gesture_device_pull_down_textview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        imageView =  (ImageView) findViewById(R.id.rc_gresture_mibox_v2_content_imageview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BinderDeviceSelectionActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        imageView =  (ImageView) findViewById(R.id.binder_devices_selection_add_imageview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BinderDeviceSelectionActivity.this,
                    ScanningDeviceActivity.class);
                startActivity(intent);
            }
        });

        imageView =  (ImageView) findViewById(R.id.binder_devices_selection_manage_imageview);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BinderDeviceSelectionActivity.this,
                    DeviceManagementActivityV4.class);
                startActivity(intent);
            }
        });

        setMessageCallback(new MilinkActivity.MessageCallback() {
            @Override
            public void onMessage(String name) {
                // A null name means no device is connected and shows the not-connected label; any
                // other name is shown as it is.
                if(name == null) {
                    statusTextView.setText("未连接");
                } else {
                    statusTextView.setText(name);
                }
            }
        });

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is cast straight to RemoteDeviceItem. Only a device that is online, has
                // a non-zero state and is not already selected is activated by address before the
                // screen finishes, so tapping the current or an unavailable device does nothing.
                DeviceItemAdapter.DeviceListItem deviceItem = (DeviceItemAdapter.DeviceListItem) parent.getAdapter().getItem(position);

                if(deviceItem instanceof DeviceItemAdapter.DeviceListItem) {
                    DeviceItemAdapter.RemoteDeviceItem remoteItem = (DeviceItemAdapter.RemoteDeviceItem) deviceItem;
                    String name =  remoteItem.getName();
                    ParcelDeviceData deviceData = remoteItem.getDevice();

                    if (deviceData != null
                        && (deviceData.online != 0 && deviceData.state != 0)
                        && !remoteItem.isSelected()) {
                        Log.i("BinderDeviceSelectionActivity", "connect to " + name);
                        setDeviceActive(deviceData.address, true);
                        finish();
                    }
                }
            }
        });

        // Any update triggers a full rebuild from queryBinders; the list passed in is not read,
        // and selection events are ignored.
        setDeviceSelectionListener(new AirkanClient.DeviceSelectionListener() {
            @Override
            public void onDeviceListUpdated(List<ParcelDeviceData> deviceList) {
                refreshDeviceList();
            }

            @Override
            public void onDeviceSelected(ParcelDeviceData deviceData) {

            }
        });
    }

    @Override
    protected void onAirkanReady() {
        refreshDeviceList();
    }

    // Refresh devices shown on device list
    private void refreshDeviceList() {
        // Worked example: if queryBinders returns A, B, C, inserting each at index 0 gives C, B,
        // A. With B selected, A available and C not, the loop yields connecting B, A and
        // disconnecting C, so the rows show B, A, C. A row that is not selected and has a null
        // device is dropped.
        final List<ParcelDeviceData> deviceList = new ArrayList<ParcelDeviceData>();
        getDeviceManager().queryBinders(deviceList);
        List<DeviceItemAdapter.DeviceListItem> showDeviceList = new ArrayList<DeviceItemAdapter.DeviceListItem>();

        final String connectedDeviceId = getConnectedMac();
        for (ParcelDeviceData deviceData : deviceList) {
            Log.e("BinderDeviceSelectionActivity", "binder device ird: " + deviceData.rid);
            String deviceKey = getPlatformIdString(deviceData);
            DeviceItemAdapter.RemoteDeviceItem item = DeviceItemAdapter.create(deviceKey, deviceData, deviceData.name);
            Log.i("BinderDeviceSelectionActivity", "connectedDeviceId: " + connectedDeviceId + " getDeviceId(parcel): " + getDeviceMac(deviceData));
            // A null connected MAC leaves every row unselected.
            if (connectedDeviceId != null && connectedDeviceId.equals(getDeviceMac(deviceData))) {
                Log.i("BinderDeviceSelectionActivity", "current connected milink adapter data: " + item.getName());
                item.setSelected(true);
            }
            showDeviceList.add(0,item);
        }

        List<DeviceItemAdapter.DeviceListItem> connectingList = new ArrayList<DeviceItemAdapter.DeviceListItem>();
        List<DeviceItemAdapter.DeviceListItem> disconnectingList = new ArrayList<DeviceItemAdapter.DeviceListItem>();

        // 已选中的排在最前，其次是可连接的，不可连接的排在最后
        for (DeviceItemAdapter.DeviceListItem item : showDeviceList) {
            if (item instanceof DeviceItemAdapter.RemoteDeviceItem) {
                DeviceItemAdapter.RemoteDeviceItem remoteDeviceItem = (DeviceItemAdapter.RemoteDeviceItem) item;
                if (remoteDeviceItem.isSelected()) {
                    connectingList.add(0, item);
                } else {
                    ParcelDeviceData deviceData = remoteDeviceItem.getDevice();
                    if (deviceData != null) {
                        if( deviceData.online != 0 && deviceData.state != 0){
                            connectingList.add(item);
                        }else{
                            disconnectingList.add(item);
                        }
                    }
                }
            }
        }

        connectingList.addAll(disconnectingList);

        // Each refresh builds a fresh adapter in collapsed mode rather than updating the previous
        // one.
        boolean collapsedMode = true;
        DeviceItemAdapter deviceItemAdapter = new DeviceItemAdapter(connectingList, this, collapsedMode);
        deviceListView.setAdapter(deviceItemAdapter);
    }

    @Override
    protected String getActivityName() {
        return "BinderDeviceSelectionActivity";
    }

    public boolean isSearchEnabled() {
        return true;
    }
}
