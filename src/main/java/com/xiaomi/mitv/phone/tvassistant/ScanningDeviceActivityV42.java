/*
 * Scans the local network for devices, lists those not already bound, and lets the user pick one,
 * re-scan, open Wi-Fi or hotspot settings, or add a device by typing an IP address. onCreate reads
 * the ShowAllDevice extra and the title text, then sendSoftApInfo looks up every view and attaches
 * every listener. onStart and onWindowFocusChanged read the current Wi-Fi connection: onStart
 * shows its SSID, and onWindowFocusChanged either restarts the scan or, when no BSSID is present,
 * switches straight to the not-found layout. onAirkanReady and every device list change call
 * queryRemoteBinderInfo, which rebuilds the list adapter. checkConnectedDevice switches between
 * the scanning and list layout and the animated not-found layout, and mHandler, created on the
 * main thread in onCreate, carries the IP popup callbacks back to that thread and delays finish.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.util.NetUtils;
import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.CommonDialog;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.IpInputPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ScanningDevicesWidgetV42;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds on CheckConnectingMilinkActivity, whose inherited helpers it calls: getDeviceManager,
 * setDeviceListListener, connectByDevice, setDeviceActive, getDeviceMac and isSoftApConfigured.
 * onAirkanReady is the hook that starts the first device query.
 */
public class ScanningDeviceActivityV42 extends CheckConnectingMilinkActivity {

    private ListView mResultListView;
    private TextView mDeviceCountTextView;
    private RCTitleBarV3 mTitleBar;

    private View mNoFoundDevicesView;
    private View mNotFoundButtonsGroup;
    private View mNotFoundButtonsAnimationGroup;
    private View mWifiGroup;

    private TextView mSetWifiTextView;
    private TextView mRetryScanTextView;
    private TextView mInputIpTextView;

    private ScanningDevicesWidgetV42 mScanningWidget;

    private String mAddNewDeviceText;

    /**
     * Current Wi-Fi SSID with its surrounding quotes removed. It is still empty when
     * sendSoftApInfo first sets the SSID label, because onStart runs after onCreate and fills it
     * only then.
     */
    private String id = "";
    private TextView mSsidTextView;
    /**
     * Created in onCreate after the views are wired, so it belongs to the main thread. The IP
     * popup callbacks check it for null before posting to it.
     */
    private Handler mHandler;

    /**
     * When true, devices already in the binder list still appear in the results; it comes from the
     * ShowAllDevice intent extra.
     */
    private boolean mShowAllDevices = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scanning_devices_v42);
        hide();     // 1.设置数据
        // Must run before sendSoftApInfo, which passes mAddNewDeviceText to the title bar.
        show2();
        sendSoftApInfo();   // 2.显示控件

        mHandler = new Handler();
    }

    private void hide() {
        // A missing intent or extra leaves the default false, so bound devices are filtered out of
        // the list.
        Intent intent = getIntent();
        if (intent != null) {
            mShowAllDevices = intent.getBooleanExtra("ShowAllDevice", false);
        }
    }

    private void show2() {
        mAddNewDeviceText = getResources().getString(R.string.add_new_device);
    }

    @Override
    protected void onStart() {
        super.onStart();

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Only a quoted SSID longer than two characters is unwrapped and displayed; for example
        // "Home" (six characters with quotes) becomes Home. An unquoted value is stored in id, but
        // the label keeps its previous text.
        if (info != null) {
            id = info.getSSID();
            if (id != null) {
                if (id.startsWith("\"") && id.endsWith("\"") && id.length() > 2) {
                    id = id.substring(1, id.length() - 1);
                    Log.i("ScanningDeviceActivityV4", (new StringBuilder()).append("ssid: ").append(id).toString());
                    mSsidTextView.setText(id);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stops any scan started by onWindowFocusChanged or the retry button before the activity
        // is torn down.
        if (mScanningWidget != null) {
            mScanningWidget.stopScan();
        }
        super.onDestroy();
    }

    /**
     * Looks up every view field and attaches all listeners. checkConnectedDevice and
     * queryRemoteBinderInfo use these fields directly, so this has to run first, from onCreate.
     */
    private void sendSoftApInfo() {
        // 1.titlebar
        mTitleBar = (RCTitleBarV3) findViewById(R.id.activity_scanning_devices_v3_titlebar);
        mTitleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        mTitleBar.setLeftTitle(mAddNewDeviceText);
        mTitleBar.setLeftTitleTextViewVisible(true);

        mTitleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Detail area
        mNoFoundDevicesView = findViewById(R.id.activity_scanning_devices_v4_no_found_devices);

        mNotFoundButtonsGroup = findViewById(R.id.activity_scanning_devices_not_found_buttons_group);
        mNotFoundButtonsAnimationGroup = findViewById(R.id.activity_scanning_devices_not_found_buttons_animation_group);
        mWifiGroup = findViewById(R.id.activity_scanning_devices_v42_wifi_group);

        mSetWifiTextView = (TextView) findViewById(R.id.activity_scanning_devices_set_wifi_textview);

        mRetryScanTextView = (TextView) findViewById(R.id.activity_scanning_devices_retry_scan_textview);
        mRetryScanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry first returns to the scanning layout, then restarts the widget scan;
                // onScanFinish later decides whether to show the not-found layout again.
                checkConnectedDevice(false);
                mScanningWidget.startScan();
            }
        });

        // This is the same view as mSetWifiTextView, and its label doubles as the mode flag. The
        // hotspot label is set only when a soft AP is configured, and the click handler compares
        // the current text to pick the soft AP settings action or the system Wi-Fi settings.
        final TextView setWifiTextView = (TextView) findViewById(
            R.id.activity_scanning_devices_set_wifi_textview);
        if (isSoftApConfigured()) {
            setWifiTextView.setText("手机热点设置");
        }
        setWifiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (setWifiTextView.getText().equals("手机热点设置")) {
                    Intent intent = new Intent("mitvassistant.intent.action.SOFTAP_SETTING");
                    startActivity(intent);
                } else {
                    Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                    startActivity(intent);
                }
            }
        });

        mInputIpTextView = (TextView) findViewById(R.id.activity_scanning_devices_input_ip_textview);
        mInputIpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnectedDevice(false);

                // The IP popup opens only when Wi-Fi is connected or a soft AP is configured;
                // otherwise a short toast asks the user to connect to Wi-Fi.
                boolean connectWifi = NetUtils.isWifiConnected(ScanningDeviceActivityV42.this);
                if (!connectWifi && !isSoftApConfigured()) {
                    Toast.makeText(ScanningDeviceActivityV42.this, "请先连接  WIFI 网络", Toast.LENGTH_SHORT).show();
                } else {
                    IpInputPopup ipInputPopup = new IpInputPopup(ScanningDeviceActivityV42.this,
                        new IpInputPopup.IpInputListener() {
                            @Override
                            public void onSuccess(final ParcelDeviceData result) {
                                // The toast and the success report are posted to the main thread,
                                // while connectByDevice runs on the callback's own thread. finish
                                // is posted with a 1000 ms delay, so it runs after the earlier
                                // posted toast.
                                if (mHandler != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            AssistantStatistics.getInstance(getApplicationContext())
                                                    .reportIpInput(AssistantStatistics.Result.SUCC, null);
                                            Toast.makeText(ScanningDeviceActivityV42.this,
                                                "设备添加成功： " + result.name, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                                connectByDevice(result);

                                if (mHandler != null) {
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 1000L);
                                }
                            }

                            @Override
                            public void onFailure(final int code) {
                                // Code -1, logged as the device being unreachable, and code -2,
                                // logged as the device service being inaccessible, each send their
                                // own failure result to statistics and show a one-button dialog.
                                // Any other code does nothing.
                                if (mHandler != null) {
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (code == -1) {
                                                AssistantStatistics.getInstance(getApplicationContext())
                                                        .reportIpInput(AssistantStatistics.Result.FAIL, null);

                                                Log.w("ScanningDeviceActivity42",
                                                    "ip input device doesn't reachable");
                                                final CommonDialog dialog = new CommonDialog(
                                                    ScanningDeviceActivityV42.this);
                                                dialog.getTitleView().setTextAppearance(
                                                    ScanningDeviceActivityV42.this,
                                                    R.style.appmessage_popup_title_style);
                                                dialog.getSubtitleView().setTextAppearance(
                                                    ScanningDeviceActivityV42.this,
                                                    R.style.appmessage_popup_subtitle_style);
                                                dialog.getTitleView().setText("手机和设备间网络不通");
                                                dialog.getSubtitleView().setText("请检查你路由器设置中：无线设置-高级无线设置-AP隔离"
                                                    + "（或者其他类似分区隔离，client隔离的选项），必须把AP隔离关闭才能连接。"
                                                    + "关闭后记得断电重启路由器。\n"
                                                    + "如果关闭后依然不行，请加入投屏神器QQ群寻求帮助100000000");
                                                ((TextView)dialog.getPositiveButton()).setText("知道了");
                                                (dialog.getNegativeButton()).setVisibility(View.GONE);
                                                dialog.setPositiveListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.build().show();
                                            } else if (code == -2) {
                                                AssistantStatistics.getInstance(getApplicationContext())
                                                        .reportIpInput(AssistantStatistics.Result.FAIL2, null);

                                                Log.w("ScanningDeviceActivity42",
                                                    "ip input device milink can't access");
                                                final CommonDialog dialog = new CommonDialog(
                                                    ScanningDeviceActivityV42.this);
                                                dialog.getTitleView().setTextAppearance(
                                                    ScanningDeviceActivityV42.this,
                                                    R.style.appmessage_popup_title_style);
                                                dialog.getSubtitleView().setTextAppearance(
                                                    ScanningDeviceActivityV42.this,
                                                    R.style.appmessage_popup_subtitle_style);
                                                dialog.getTitleView().setText("手机与示例设备连接失败");
                                                dialog.getSubtitleView().setText("请尝试断电重启示例盒子或者示例电视，如果依然不行，请"
                                                    + "加入投屏神器QQ群寻求帮助100000000");
                                                ((TextView)dialog.getPositiveButton()).setText("知道了");
                                                (dialog.getNegativeButton()).setVisibility(View.GONE);
                                                dialog.setPositiveListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                dialog.build().show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    // Adjust-resize lets the soft keyboard shrink the window instead of covering
                    // the IP input field.
                    ipInputPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    ipInputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                    // Showing a popup anchored to the decor view of an activity that is already
                    // finishing can fail, so it is skipped.
                    if (!isFinishing()) {
                        ipInputPopup.show(getWindow().getDecorView());
                    }
                }
            }
        });

        mDeviceCountTextView = (TextView) findViewById(R.id.activity_scanning_devices_v4_listheader_device_count_textview);
        mResultListView = (ListView) findViewById(R.id.activity_scanning_result_listview);

        // mAirkanListener is set by a field initializer, so it is already non-null when onCreate
        // gets here. Registering it makes every device list change re-run queryRemoteBinderInfo.
        setDeviceListListener(mAirkanListener);

        mResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped device's MAC is added as a binder. The quick extra only changes the
                // type written to the log. Activation is posted, so it runs after this handler has
                // already called finish.
                ParcelDeviceData result = (ParcelDeviceData) parent.getAdapter().getItem(position);
                String str = getDeviceMac(result);  // 获取mac地址

                AssistantStatistics.InstallType type = AssistantStatistics.InstallType.MANUAL;
                Intent intent = getIntent();
                if (intent != null) {
                    if (intent.hasExtra("quick") &&
                        intent.getBooleanExtra("quick", false)) {
                        type = AssistantStatistics.InstallType.QUICK;
                    }
                }
                Log.i("ScanningDeviceActivity42", "onItemClick, add binder: " + str
                    + " MANAGEMENT TYPE: " + type);
                getDeviceManager().addBinder(str);

                final ParcelDeviceData finalResult = result;
                (new Handler()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("ScanningDeviceActivity42", "ip42 " + finalResult.address);
                        setDeviceActive(finalResult.address, true);
                    }
                });

                finish();
            }
        });

        mSsidTextView = (TextView) findViewById(R.id.activity_scanning_devices_v42_ssid_textview);
        // Usually sets empty text, since id is filled later in onStart.
        mSsidTextView.setText(id);

        mScanningWidget = (ScanningDevicesWidgetV42) findViewById(R.id.activity_scanning_devices_widget_v42);
        mScanningWidget.setOnScaningListener(new ScanningDevicesWidgetV42.ScanListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanFinish() {
                // After each scan, an empty adapter switches to the not-found layout and a
                // non-empty one keeps the list. If no adapter has been set yet because no query
                // has run, the layout is left as it is.
                if (mResultListView != null) {
                    ListAdapter la = mResultListView.getAdapter();
                    if (la != null) {
                        int count = la.getCount();
                        checkConnectedDevice(count == 0);
                    }
                }
            }
        });
    }

    @Override
    protected boolean applyDarkStatusBar() {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.i("ScanningDeviceActivity42", "onWindowFocusChanged, hasFocus: " + hasFocus);
        // Every time the window regains focus, for example on return from Wi-Fi settings, the scan
        // restarts. The exception is Wi-Fi info with no BSSID, which means no access point is
        // associated; then the not-found layout is shown at once and no scan starts.
        if (hasFocus) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            Log.i("ScanningDeviceActivity42", "wifiInfo : " + info);
            if (info != null) {
                Log.i("ScanningDeviceActivity42", "wifiInfo : " + info + " bssid: " + info.getBSSID());
                if (info.getBSSID() == null) {
                    checkConnectedDevice(true);
                    return ;
                }
            }
            if (mScanningWidget != null) {
                this.mScanningWidget.startScan();
            }
        }
    }

    @Override
    protected void onAirkanReady() {
        queryRemoteBinderInfo();
    }

    private void queryRemoteBinderInfo() {
        // Fills devices from queryDevices (an AirkanException is printed and leaves whatever was
        // added), fills binderDevices, filters, updates the count label and swaps in a new
        // adapter. Nothing happens if there is no device manager.
        List<ParcelDeviceData> devices = new ArrayList<ParcelDeviceData>();
        ArrayList<ParcelDeviceData> binderDevices = new ArrayList<ParcelDeviceData>();

        if (getDeviceManager() != null) {
            try {
                getDeviceManager().queryDevices(devices);
            }  catch (AirkanException e) {
                e.printStackTrace();
            }
            for (ParcelDeviceData p : devices) {
                Log.i("ScanningDeviceActivity42", "scan local parcel , name: " + p.name + " mac: " + getDeviceMac(p));
            }

            getDeviceManager().queryBinders(binderDevices);

            Log.i("ScanningDeviceActivity42", "device list size: "
                    + devices.size() + " binder device list: " + binderDevices.size());

            // Already bound devices are hidden unless all devices were requested
            List<ParcelDeviceData> displayList = new ArrayList<ParcelDeviceData>();
            for (ParcelDeviceData device : devices) {
                // Example: three scanned devices, one of them bound, with mShowAllDevices false,
                // gives two rows and a count of two. With mShowAllDevices true the binder check is
                // skipped, so nothing is registered here.
                if (mShowAllDevices || !isDeviceInBinderList(device, binderDevices)) {
                    displayList.add(device);
                }
            }

            mDeviceCountTextView.setText("找到" + displayList.size() + "个设备");

            // Only a non-empty result leaves the not-found layout. An empty one leaves the current
            // layout until onScanFinish decides.
            if (!displayList.isEmpty()) {
                checkConnectedDevice(false);
            }

            mResultListView.setAdapter(new DeviceListAdapter(displayList));
        }
    }

    private boolean isDeviceInBinderList(ParcelDeviceData deviceInfo,
                                         ArrayList<ParcelDeviceData> binderDeviceList) {
        // Compares each binder entry's mac field with getDeviceMac of the scanned device, and null
        // on either side never matches. On the first match it also registers the scanned device as
        // a binder with the device manager. An empty binder list returns false.
        for (ParcelDeviceData binderDevice : binderDeviceList) {
            String uuid = binderDevice.mac;
            String mac = getDeviceMac(deviceInfo);

            if (uuid != null && mac != null && uuid.equals(mac)) {
                getDeviceManager().registerBinder(deviceInfo);
                return true;
            }
        }

        return false;
    }
    @Override
    protected String getActivityName() { return "ScanningDeviceActivity42"; }

    /**
     * True shows the not-found view and its buttons and hides the scanning widget, the Wi-Fi group
     * and the list. False does the reverse. The list uses GONE rather than INVISIBLE, so it takes
     * no layout space while hidden.
     */
    private void checkConnectedDevice(boolean no) {
        Log.i("ScanningDeviceActivity42", "showNotEmptyResult , empty: " + no);

        if (!no) {
            mNoFoundDevicesView.setVisibility(View.INVISIBLE);
        }
        mNoFoundDevicesView.setVisibility(no ? View.VISIBLE : View.INVISIBLE);
        mScanningWidget.setVisibility(no ? View.INVISIBLE : View.VISIBLE);
        mNotFoundButtonsGroup.setVisibility(no ? View.VISIBLE: View.INVISIBLE);
        mWifiGroup.setVisibility(no ? View.INVISIBLE : View.VISIBLE);
        mResultListView.setVisibility(no ? View.GONE : View.VISIBLE);;
        if (no) {
            // The start state is reset on every call with true: the group moves 500 px up and the
            // three buttons shrink to scale zero. This makes the entry animation replay each time.
            mNotFoundButtonsAnimationGroup.setY(-500);
            mSetWifiTextView.setScaleX(0);
            mSetWifiTextView.setScaleY(0);
            mRetryScanTextView.setScaleX(0);
            mRetryScanTextView.setScaleY(0);
            mInputIpTextView.setScaleX(0);
            mInputIpTextView.setScaleY(0);
            AnimatorSet fps = new AnimatorSet();
            ObjectAnimator posOfStart = ObjectAnimator.ofFloat(mNotFoundButtonsAnimationGroup, "y", 0);
            posOfStart.setDuration(500);
            AnimatorSet tps2 = new AnimatorSet();
            tps2.playSequentially(createScaleAnimator(1f), createScaleAnimator(0.95f), createScaleAnimator(1f));
            // The group slides to y 0 over 500 ms. Then the buttons scale from zero to 1, dip to
            // 0.95 and settle back at 1, each step running only after the previous one ends.
            fps.playSequentially(posOfStart, tps2);
            fps.start();
        }
    }
    /**
     * Returns a set that animates scaleX and scaleY of all three buttons together to f. Each
     * animator is given a single value, so it starts from the button's current scale, which is
     * what lets the three chained sets build on one another.
     */
    private AnimatorSet createScaleAnimator(float f) {
        AnimatorSet s = new AnimatorSet();
        s.playTogether(
                ObjectAnimator.ofFloat(mSetWifiTextView, "scaleX", f),
                ObjectAnimator.ofFloat(mSetWifiTextView, "scaleY", f),
                ObjectAnimator.ofFloat(mRetryScanTextView, "scaleX", f),
                ObjectAnimator.ofFloat(mRetryScanTextView, "scaleY", f),
                ObjectAnimator.ofFloat(mInputIpTextView, "scaleX", f),
                ObjectAnimator.ofFloat(mInputIpTextView, "scaleY", f));
        return s;
    }
    private AirkanClient.DeviceListListener mAirkanListener =
            new AirkanClient.DeviceListListener() {
        @Override
        public void onDeviceListChanged(List<ParcelDeviceData> resultList) {
            Log.i("ScanningDeviceActivity42", "onAirkanDeviceChanged, result size: " + resultList.size());
            queryRemoteBinderInfo();
        }
    };
    @Override
    public boolean isVolumeKeyEnabled() {
        return true;
    }

    /**
     * Backs the result list with the filtered devices it is given. getItem returns a
     * ParcelDeviceData, which the item click handler casts back.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private List<ParcelDeviceData> mDeviceList = new ArrayList<ParcelDeviceData>();

        public DeviceListAdapter(List<ParcelDeviceData> deviceList) {
            mDeviceList = deviceList;
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works from position, not from the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceViewHolder viewHolder = null;

            // A new row view gets a fresh holder; a recycled one gets back the holder stored in
            // its tag. The holder's lazy getters then run findViewById at most once per row view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.scan_device_listview_item, null);
                viewHolder = new DeviceViewHolder(convertView);
            } else {
                viewHolder = (DeviceViewHolder) convertView.getTag();
            }

            convertView.setTag(viewHolder);
            ParcelDeviceData deviceData = (ParcelDeviceData) getItem(position);
            // platforms from 600 up get the TV icon, the rest the box icon
            if (deviceData.platformId >= 600) {
                viewHolder.getIconView().setImageResource(R.drawable.devices_icon_tv_small);
            }
            else {
                viewHolder.getIconView().setImageResource(R.drawable.devices_icon_box_small);
            }
            viewHolder.getNameView().setText(deviceData.name);

            return convertView;
        }
    }

    /**
     * Looks up the icon and name views on first access, not in the constructor, and caches them
     * for later binds of the same row.
     */
    private class DeviceViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private View itemView;

        public DeviceViewHolder(View convertView) {
            this.itemView = convertView;
        }

        public ImageView getIconView() {
            if (this.iconView == null) {
                this.iconView = (ImageView) itemView.findViewById(
                        R.id.scan_device_device_icon_imageview);
            }
            return this.iconView;
        }

        public TextView getNameView() {
            if (this.nameView == null) {
                this.nameView = (TextView) itemView.findViewById(
                    R.id.scan_device_device_name_textview);
            }
            return this.nameView;
        }
    }
}
