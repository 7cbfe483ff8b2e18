/*
 * Scans the local network for devices, lists the ones found, and lets the user pick one or enter
 * an IP address by hand. onCreate wires every view once. Device lists arrive through onAirkanReady
 * and deviceListener, and both call queryRemoteBinderInfo to rebuild the adapter from the device
 * manager; devices already bound are dropped unless the ShowAllDevice extra is set.
 * checkConnectedDevice switches between the result view and an animated not-found panel, driven by
 * the scan widget's finish callback, the Wi-Fi state when focus returns, and the result count.
 * Picking a listed device binds it, a successful IP entry connects it, and both close the
 * activity.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ScanningDevicesWidgetV50;

import java.util.ArrayList;
import java.util.List;

public class ScanningDeviceActivityV50 extends CheckConnectingMilinkActivity {

    private View noFoundDevicesView;
    private View notFoundButtonsGroup;
    private View notFoundButtonsAnimationGroup;
    private View wifiGroup;
    private TextView setWifiTextView;
    private TextView retryScanTextView;
    private TextView inputIpTextView;

    private TextView ssidTextView;

    private String ssid = "";

    private ScanningDevicesWidgetV50 scanningWidget;

    private Handler mainHandler; // 主线程 Handler

    private TextView deviceCountView;

    private ListView resultListView;

    /**
     * Read from the ShowAllDevice intent extra in hide(). When true, queryRemoteBinderInfo lists
     * every device it finds, including ones matching an existing binder.
     */
    private boolean showAllDevice = false;

    /**
     * Loaded by show2() and used as the title bar text in sendSoftApInfo, so show2() must run
     * before sendSoftApInfo.
     */
    private String addNewDeviceTitle;

    private RCTitleBarV3 titleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // hide() and show2() have to fill showAllDevice and addNewDeviceTitle before
        // sendSoftApInfo wires the views. mainHandler is created last, which is why every callback
        // that uses it checks it for null first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanning_devices_v50);
        hide();
        show2();

        sendSoftApInfo();

        // A no-argument Handler created here binds to the main looper, so the runnables posted
        // from IP popup callbacks touch views on the UI thread.
        mainHandler = new Handler();
    }

    private void hide()
    {
        Intent intent = getIntent();
        if(intent != null)
        {
            showAllDevice = intent.getBooleanExtra("ShowAllDevice", false);
        }
    }

    private void show2()
    {
        Resources resources = getResources();
        addNewDeviceTitle = resources.getString(R.string.add_new_device);
    }

    @Override
    protected void onStart() {
        super.onStart();

        WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            // getSSID returns the name wrapped in double quotes when it is UTF-8 encoded. For
            // example, "\"Home\"" becomes Home here. An unquoted or two-character value is stored
            // raw and the label is not updated.
            ssid = info.getSSID();
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 2) {
                ssid = ssid.substring(1, ssid.length() - 1);
                // ssidTextView is assigned in sendSoftApInfo during onCreate, which always runs
                // before onStart, so it is non-null here.
                ssidTextView.setText(ssid);
            }
        }
    }


    @Override
    protected void onDestroy() {
        if (scanningWidget != null) {
            // The widget's scan is stopped before teardown so it does not keep running after the
            // activity is gone.
            scanningWidget.stopScan();
        }
        super.onDestroy();
    }

    /**
     * Despite its name, this looks up and wires every view: the title bar, the not-found buttons,
     * the IP entry popup, the result list and the scan widget. It runs once from onCreate.
     */
    private void sendSoftApInfo() {

        titleBar = (RCTitleBarV3)findViewById(R.id.activity_scanning_devices_v3_titlebar);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setLeftTitle(addNewDeviceTitle);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                finish();
                overridePendingTransition(R.anim.activity_anim_none_v, R.anim.activity_slide_out_left);
            }
        });


        noFoundDevicesView = findViewById(R.id.activity_scanning_devices_v5_no_found_devices);
        notFoundButtonsGroup = findViewById(R.id.activity_scanning_devices_not_found_buttons_group);
        notFoundButtonsAnimationGroup = findViewById(R.id.activity_scanning_devices_not_found_buttons_animation_group);
        wifiGroup = findViewById(R.id.activity_scanning_devices_v50_wifi_group);

        setWifiTextView = (TextView) findViewById(R.id.activity_scanning_devices_set_wifi_textview);
        retryScanTextView = (TextView) findViewById(R.id.activity_scanning_devices_retry_scan_textview);

        retryScanTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The not-found panel is hidden and the list and widget are shown before the
                // rescan starts, so the scan animation is visible again.
                checkConnectedDevice(false);
                scanningWidget.startScan();
            }
        });

        // 设置 wifi
        final TextView wifiTextView = (TextView) findViewById(R.id.activity_scanning_devices_set_wifi_textview);

        // This finds the same view as setWifiTextView. Its label is switched to the hotspot text
        // when isSoftApConfigured() is true, and the click handler below branches on that label.
        if (isSoftApConfigured()) {
            wifiTextView.setText("手机热点设置");
        }

        // 设置 wifi 跳到设置页面
        wifiTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label chooses the target: the hotspot label opens the custom
                // SOFTAP_SETTING action, and any other label opens the system Wi-Fi settings.
                if (wifiTextView.getText().equals("手机热点设置")) {
                    startActivity(new Intent("mitvassistant.intent.action.SOFTAP_SETTING"));
                } else {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
            }
        });


        // 直接连接 IP
        inputIpTextView = (TextView) findViewById(R.id.activity_scanning_devices_input_ip_textview);
        inputIpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnectedDevice(false);

                // The popup is offered only on Wi-Fi or a configured soft AP. Otherwise a toast
                // asks the user to connect to Wi-Fi first.
                if (NetUtils.isWifiConnected(ScanningDeviceActivityV50.this) || isSoftApConfigured()) {
                    final IpInputPopup ipInputPopup = new IpInputPopup(ScanningDeviceActivityV50.this, new IpInputPopup.IpInputListener() {
                        @Override
                        public void onSuccess(final ParcelDeviceData p) {
                            // The callback thread is not known here, so the statistics report and
                            // the toast are posted to the main thread.
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AssistantStatistics.getInstance(getApplicationContext()).reportIpInput(AssistantStatistics.Result.SUCC, null);

                                        Toast.makeText(ScanningDeviceActivityV50.this, "设备添加成功：" + " " + p.name, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            // connectByDevice runs directly on the callback's thread, not through
                            // mainHandler.
                            connectByDevice(p);

                            if (mainHandler != null) {
                                // finish() is delayed by 1000 ms, which leaves time for the
                                // success toast and the connect call before the activity closes.
                                mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 1000);
                            }
                        }

                        @Override
                        public void onFailure(final int errorCode) {
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only codes -2 and -1 get a dialog and a statistics
                                        // report. -2 reports FAIL2 and shows the connect-failed
                                        // message; -1 reports FAIL and shows the network-isolation
                                        // message. Any other code is ignored.
                                        if (errorCode == -2) {
                                            AssistantStatistics.getInstance(getApplicationContext()).reportIpInput(AssistantStatistics.Result.FAIL2, null);

                                            final CommonDialog commonDialog = new CommonDialog(ScanningDeviceActivityV50.this);
                                            commonDialog.getTitleView().setTextAppearance(ScanningDeviceActivityV50.this, R.style.appmessage_popup_title_style);
                                            commonDialog.getSubtitleView().setTextAppearance(ScanningDeviceActivityV50.this, R.style.appmessage_popup_subtitle_style);
                                            commonDialog.getTitleView().setText("手机与示例设备连接失败");
                                            commonDialog.getSubtitleView().setText("请尝试断电重启示例盒子或者示例电视，如果依然不行，请加入投屏神器QQ群寻求帮助123456789");
                                            ((TextView) commonDialog.getPositiveButton()).setText("知道了");
                                            // Both dialogs hide the negative button, so the
                                            // positive button that dismisses the dialog is the
                                            // only action.
                                            commonDialog.getNegativeButton().setVisibility(View.GONE);
                                            commonDialog.setPositiveListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    commonDialog.dismiss();
                                                }
                                            });
                                            commonDialog.build().show();
                                        } else if (errorCode == -1) {
                                            AssistantStatistics.getInstance(getApplicationContext()).reportIpInput(AssistantStatistics.Result.FAIL, null);

                                            final CommonDialog commonDialog = new CommonDialog(ScanningDeviceActivityV50.this);
                                            commonDialog.getTitleView().setTextAppearance(ScanningDeviceActivityV50.this, R.style.appmessage_popup_title_style);
                                            commonDialog.getSubtitleView().setTextAppearance(ScanningDeviceActivityV50.this, R.style.appmessage_popup_subtitle_style);
                                            commonDialog.getTitleView().setText("手机和设备间网络不通");
                                            commonDialog.getSubtitleView().setText("请检查你路由器设置中：无线设置-高级无线设置-AP隔离（或者其他类似分区隔离，client隔离的选项），必须把AP隔离关闭才能连接。关闭后记得断电重启路由器。\n" +
                                                    "如果关闭后依然不行，请加入投屏神器QQ群寻求帮助123456789");
                                            ((TextView) commonDialog.getPositiveButton()).setText("知道了");
                                            commonDialog.getNegativeButton().setVisibility(View.GONE);
                                            commonDialog.setPositiveListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    commonDialog.dismiss();
                                                }
                                            });
                                            commonDialog.build().show();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    // ADJUST_RESIZE lets the window shrink for the keyboard so the IP field stays
                    // visible.
                    ipInputPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    ipInputPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                        }
                    });
                    // The popup is not shown once the activity is finishing, because attaching it
                    // to a decor view that is going away would fail.
                    if (!isFinishing()) {
                        ipInputPopup.show(getWindow().getDecorView());
                    }
                } else {
                    Toast.makeText(ScanningDeviceActivityV50.this, "请先连接  WIFI 网络", Toast.LENGTH_SHORT).show();
                }
            }
        });

        deviceCountView = (TextView)findViewById(R.id.activity_scanning_devices_v5_listheader_device_count_textview);


        resultListView = (ListView) findViewById(R.id.activity_scanning_result_listview);
        // deviceListener is a field initializer, so it is already set before onCreate runs. Each
        // list change re-queries through queryRemoteBinderInfo.
        setDeviceListListener(deviceListener);

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ParcelDeviceData item = (ParcelDeviceData) parent.getAdapter().getItem(position);
                String path = getDeviceMac(item);
                AssistantStatistics.InstallType installType = AssistantStatistics.InstallType.MANUAL;
                Intent intent = getIntent();
                if (intent != null) {
                    if (intent.hasExtra("quick") && intent.getBooleanExtra("quick", false)) {
                        installType = AssistantStatistics.InstallType.QUICK;
                    }
                }
                // The device's MAC from getDeviceMac is the key registered as a binder.
                getDeviceManager().addBinder(path);

                // The Handler is created on the UI thread, so setDeviceActive is queued on the
                // main looper. It runs after this click handler, including the finish() call,
                // returns.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        setDeviceActive(item.address, true);
                    }
                });
                finish();
            }
        });

        ssidTextView = (TextView) findViewById(R.id.activity_scanning_devices_v50_ssid_textview);
        // At this point ssid still holds its initial empty value. onStart fills in the real SSID
        // later.
        ssidTextView.setText(ssid);

        scanningWidget = (ScanningDevicesWidgetV50) findViewById(R.id.activity_scanning_devices_widget_v50);
        scanningWidget.setOnScaningListener(new ScanningDevicesWidgetV50.ScanListener() {
            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanFinish() {
                // A finished scan with no adapter yet is ignored. No query result has arrived, so
                // nothing is toggled.
                if (resultListView == null || resultListView.getAdapter() == null) {
                    return;
                }

                int itemCount = resultListView.getAdapter().getCount();

                // An empty adapter switches to the not-found panel. Any entries keep the list
                // visible.
                checkConnectedDevice(itemCount == 0);
            }
        });

    }

    @Override
    protected boolean applyDarkStatusBar(){
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);


        if (hasFocus) {
            WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();

            // A null BSSID is read as the phone not being associated with any access point, so the
            // not-found panel is shown instead of scanning. Every time the window regains focus,
            // such as on return from Wi-Fi settings, this check runs again or the scan restarts.
            if (info != null && info.getBSSID() == null) {
                checkConnectedDevice(true);
            } else {
                if (scanningWidget != null) {
                    scanningWidget.startScan();
                }
            }

        }
    }

    /**
     * A fixed list of devices for one query result. A new adapter replaces it on each query rather
     * than being updated in place.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private List<ParcelDeviceData> devices = new ArrayList<ParcelDeviceData>();

        public DeviceListAdapter(List<ParcelDeviceData> devices) {
            this.devices = devices;
        }

        @Override
        public int getCount() {
            return this.devices.size();
        }

        @Override
        public Object getItem(int position) {
            return this.devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0. The list click handler looks up items by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // New rows get a ViewHolder. Recycled rows reuse the holder stored in their tag,
                // so the child views are looked up only once per row view.
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.scan_device_listview_item, null);
                holder = new ViewHolder(convertView);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);

            final ParcelDeviceData item = (ParcelDeviceData) getItem(position);

            // The platform id picks the icon: 600 or above shows the TV icon, so 601 gets the TV
            // icon and 599 gets the box icon.
            if (item.platformId >= 600) {
                holder.getIconView().setImageResource(R.drawable.devices_icon_tv_small);
            } else {
                holder.getIconView().setImageResource(R.drawable.devices_icon_box_small);
            }
            holder.getNameView().setText(item.name);

            return convertView;
        }
    }

    /**
     * Caches a row's icon and name views. Each is found lazily on the first getter call and reused
     * after that.
     */
    private class ViewHolder {

        private View rootView;
        private ImageView iconView;
        private TextView nameView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
        }

        public ImageView getIconView() {
            if (iconView == null) {
                iconView = (ImageView) rootView.findViewById(R.id.scan_device_device_icon_imageview);
            }
            return iconView;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView) rootView.findViewById(R.id.scan_device_device_name_textview);
            }
            return nameView;
        }

    }

    @Override
    protected void onAirkanReady() {
        // A first query runs as soon as the connection service is ready. Later updates come
        // through deviceListener.
        queryRemoteBinderInfo();
    }

    private AirkanClient.DeviceListListener deviceListener = new AirkanClient.DeviceListListener() {
        @Override
        public void onDeviceListChanged(List<ParcelDeviceData> devlist) {
            // The list passed in is ignored. The full remote and bound lists are queried again
            // instead.
            queryRemoteBinderInfo();
        }
    };

    /**
     * Rebuilds the displayed list from the device manager. If the manager is null, nothing
     * changes. An AirkanException from queryDevices is only printed, and processing goes on with
     * whatever remoteList holds, possibly empty. That still updates the count to 0 and sets an
     * empty adapter.
     */
    private void queryRemoteBinderInfo() {
        ArrayList<ParcelDeviceData> remoteList = new ArrayList();
        ArrayList<ParcelDeviceData> localList = new ArrayList();
        if (getDeviceManager() != null)
        {
            try {
                getDeviceManager().queryDevices(remoteList);
            } catch (AirkanException e) {
                e.printStackTrace();
            }
            getDeviceManager().queryBinders(localList);
            List<ParcelDeviceData> newDevices = new ArrayList<ParcelDeviceData>();

            for (ParcelDeviceData item: remoteList)
            {
                // A device is listed if showAllDevice is set or no bound device shares its MAC.
                // Because of the short-circuit, isDuplicateDevice and its registerBinder side
                // effect do not run when showAllDevice is true.
                if(showAllDevice || ! isDuplicateDevice(item, localList)){
                    newDevices.add(item);
                }
            }

            deviceCountView.setText("找到" + newDevices.size()  + "个设备");
            boolean exist = !newDevices.isEmpty();

            // A non-empty result hides the not-found panel. An empty one leaves the panel state
            // alone until the scan finishes and onScanFinish decides.
            if (exist) {
                checkConnectedDevice(false);
            }
            resultListView.setAdapter(new DeviceListAdapter(newDevices));
        }
    }

    /**
     * Matches the found device's MAC from getDeviceMac against each bound device's mac field and
     * stops at the first match. A match also calls registerBinder with the freshly found data. A
     * null MAC on either side never matches.
     */
    private boolean isDuplicateDevice(ParcelDeviceData item, ArrayList<ParcelDeviceData> localList)
    {
        boolean ret = false;
        for(ParcelDeviceData device: localList)
        {
            String localPath = device.mac;
            String devicePath= getDeviceMac(item);
            if(localPath != null && devicePath != null && localPath.equals(devicePath))
            {
                getDeviceManager().registerBinder(item);
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Override
    protected  String getPageName()
    {
        return "ScanningDeviceActivityV50";
    }

    /**
     * When b is true, the not-found panel and its buttons are shown, and the scan widget, Wi-Fi
     * group and list are hidden. When b is false, the reverse happens. The list uses GONE rather
     * than INVISIBLE, so it gives up its layout space.
     */
    private void checkConnectedDevice(boolean b) {
        if (!b) {
            noFoundDevicesView.setVisibility(View.INVISIBLE);
        }

        noFoundDevicesView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        scanningWidget.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        notFoundButtonsGroup.setVisibility(b? View.VISIBLE: View.INVISIBLE);
        wifiGroup.setVisibility(b ? View.INVISIBLE : View.VISIBLE);
        resultListView.setVisibility(b ? View.GONE : View.VISIBLE);

        if (b) {
            // The button group starts 500 px above its place and the three buttons start at zero
            // scale, so each time the panel is shown it slides in and the buttons pop in.
            notFoundButtonsAnimationGroup.setY(-500f);

            setWifiTextView.setScaleX(0);
            setWifiTextView.setScaleY(0);
            retryScanTextView.setScaleX(0);
            retryScanTextView.setScaleY(0);
            inputIpTextView.setScaleX(0);
            inputIpTextView.setScaleY(0);

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(notFoundButtonsAnimationGroup, "y", 0f);
            animator1.setDuration(500);

            AnimatorSet animatorSet2 = new AnimatorSet();
            // After the 500 ms slide, the buttons scale to 1, dip to 0.95, and settle at 1, giving
            // a small bounce. Each step is one set from createScaleAnimator, played in sequence.
            animatorSet2.playSequentially(createScaleAnimator(1f), createScaleAnimator(0.95f), createScaleAnimator(1));

            animatorSet.playSequentially(animator1, animatorSet2);
            animatorSet.start();
        }
    }

    /**
     * Builds one step that animates scaleX and scaleY of all three not-found buttons together to
     * the same target s. Each call makes new animators, so the steps can be chained.
     */
    private AnimatorSet createScaleAnimator(float s) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(setWifiTextView, "scaleX", s),
                ObjectAnimator.ofFloat(setWifiTextView, "scaleY", s),
                ObjectAnimator.ofFloat(retryScanTextView, "scaleX", s),
                ObjectAnimator.ofFloat(retryScanTextView, "scaleY", s),
                ObjectAnimator.ofFloat(inputIpTextView, "scaleX", s),
                ObjectAnimator.ofFloat(inputIpTextView, "scaleY", s));
        return set;
    }

    @Override
    public boolean isVolumeKeyEnabled()
    {
        // Volume keys stay enabled on this screen through the superclass hook.
        return true;
    }
}
