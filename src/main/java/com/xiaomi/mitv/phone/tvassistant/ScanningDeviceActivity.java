/*
 * Lists the TV devices found on the network that are not yet bound, and binds the one the user
 * taps. scanDevices queries all discovered devices and all bound devices, drops every device whose
 * MAC matches a bound one, and replaces the list adapter. It runs when onAirkanReady is called and
 * whenever the device list listener reports a change. While nothing is found, the scanning
 * animation and the add-device title are shown; once devices appear, the list and the
 * select-devices title replace them. Tapping a device row adds it as a binder by MAC, and any tap
 * on the list finishes the screen.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.adapter.DeviceItemAdapter;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ScanningDevicesWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描可以用于连接到手机端的 MiTV 设备列表
 */
public class ScanningDeviceActivity extends MilinkActivity {
    private static final String TAG = "ScanningDeviceActivity";

    /**
     * Both titles are loaded from string resources during onCreate, and updateVisibility switches
     * between them.
     */
    private String addDeviceTitle;
    private String selectDevicesTitle;

    private RCTitleBarV3 titleBar;
    private ListView listView;
    private ScanningDevicesWidget scanningWidget;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning_devices);
        // Must run before initViews, which puts addDeviceTitle into the title bar.
        applyDarkStatusBar();
        initViews();
    }

    private void applyDarkStatusBar() {
        addDeviceTitle = getResources().getString(R.string.add_new_device);
        selectDevicesTitle = getResources().getString(R.string.select_devices);
    }

    private void initViews() {
        titleBar = (RCTitleBarV3) findViewById(R.id.activity_scanning_devices_v3_titlebar);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setLeftTitle(addDeviceTitle);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (ListView) findViewById(R.id.activity_scanning_result_listview);

        // 当设备列表变化的时候，需要刷新
        setDeviceListListener(deviceChangeListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast expects every adapter entry to be a DeviceListItem. Only remote device
                // entries cause a bind.
                DeviceItemAdapter.DeviceListItem item =
                        (DeviceItemAdapter.DeviceListItem) parent.getAdapter().getItem(position);
                if (item instanceof DeviceItemAdapter.RemoteDeviceItem) {
                    ParcelDeviceData deviceData = ((DeviceItemAdapter.RemoteDeviceItem) item).getDevice();
                    final String macString = getDeviceMac(deviceData);
                    Log.e(TAG, "onItemClick, add binder: " + macString);
                    // Binds by MAC string. The screen then finishes whether or not the tapped
                    // entry was a device.
                    getDeviceManager().addBinder(macString);
                }
                finish();                
            }
        });

        scanningWidget = (ScanningDevicesWidget) findViewById(R.id.activity_scanning_devices_widget);
        // The animation starts right away; updateVisibility hides this widget as soon as a scan
        // returns results.
        scanningWidget.startScanAnimation();
    }

    /**
     * Registered in initViews. The devices argument is only logged, because scanDevices queries
     * the device manager again.
     */
    private AirkanClient.DeviceListListener deviceChangeListener = new AirkanClient.DeviceListListener() {
        @Override
        public void onDeviceListChanged(List<ParcelDeviceData> devices) {
            Log.i(TAG, "onAirkanDeviceChanged, result size: " + devices.size());
            // 重新扫描结果
            scanDevices();
        }
    };

    @Override
    protected void onAirkanReady() {
        // 重新扫描结果
        scanDevices();
    }

    private void scanDevices() {
        ArrayList<ParcelDeviceData> deviceList = new ArrayList<ParcelDeviceData>();
        ArrayList<ParcelDeviceData> binderList = new ArrayList<ParcelDeviceData>();
        try {
            // A query failure is only printed. deviceList keeps whatever it held when the
            // exception was thrown, and an empty list leaves the scanning view showing.
            getDeviceManager().queryDevices(deviceList);
        } catch (AirkanException e) {
            e.printStackTrace();
        }
        for (ParcelDeviceData device : deviceList) {
            Log.i(TAG, "scan local parcel , name: " + device.name + " mac: " + getDeviceMac(device));
        }
        getDeviceManager().queryBinders(binderList);
        Log.e(TAG, "device list size: " + deviceList.size() + " binder device list: " + binderList.size() );
        // Only devices that are not bound yet are listed
        List<ParcelDeviceData> scanningResultList = new ArrayList<ParcelDeviceData>();
        // Keeps only devices that have no MAC match among the binders. A device whose MAC is null
        // is never treated as bound.
        for (ParcelDeviceData device : deviceList) {
            if (!isSameDevice(device, binderList)) {
                scanningResultList.add(device);
            }
        }
        List<DeviceItemAdapter.DeviceListItem> itemList = new ArrayList<DeviceItemAdapter.DeviceListItem>();
        for (ParcelDeviceData device : scanningResultList) {
            // Both fields are set to 1 on the device objects themselves before they reach the
            // adapter.
            device.state = 1;
            device.local = 1;
            DeviceItemAdapter.RemoteDeviceItem item = DeviceItemAdapter.create(getPlatformIdString(device), device, device.name);
            item.setEnabled(true);
            // Inserting at index 0 reverses the order: devices A, B and C appear as C, B, A.
            itemList.add(0, item);
        }

        // A new adapter is created on every scan, and an empty result keeps the scanning widget
        // and the add-device title.
        updateVisibility(itemList.isEmpty());
        listView.setAdapter(new DeviceItemAdapter(itemList, this));
    }

    /**
     * Compares MACs against every binder. With n devices and m binders, a scan makes n times m
     * comparisons, and a null MAC on either side never matches.
     */
    private boolean isSameDevice(ParcelDeviceData device, ArrayList<ParcelDeviceData> binderList) {
        for (ParcelDeviceData binderItem : binderList) {
            String mac1 = getDeviceMac(binderItem);
            String mac2 = getDeviceMac(device);
            if (mac1 != null &&  mac2!= null &&  mac1.equals(mac2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected String getActivityName() {
        return "ScanningDeviceActivity";
    }


    private void updateVisibility(boolean isEmpty) {
        listView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        scanningWidget.setVisibility(isEmpty ? View.VISIBLE : View.INVISIBLE);
        titleBar.setLeftTitle(isEmpty ? addDeviceTitle : selectDevicesTitle);
    }

    public boolean shouldStopAirkanOnExit() {
        return true;
    }
}
