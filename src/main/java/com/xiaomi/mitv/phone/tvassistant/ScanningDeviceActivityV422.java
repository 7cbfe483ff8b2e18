/*
 * Scans for devices over Airkan, lists the scanned ones that are not yet bound, and binds the one
 * the user taps before closing. onCreate loads the title string and then wires every view. Each
 * time the window gains focus, the scanning widget starts a scan. Device-list callbacks and
 * onAirkanReady rebuild the list by filtering out bound MACs, and onScanFinish switches to the
 * not-found layout when that list is empty. updateViewVisibility is the single switch between the
 * result view and the not-found view.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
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
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.ScanningDevicesWidgetV42;

import java.util.ArrayList;
import java.util.List;

public class ScanningDeviceActivityV422 extends MilinkActivity {

	/**
	 * Filled by applyDarkStatusBar and read by initViews, so onCreate must call them in that order
	 * or the title bar gets a null title.
	 */
	private String addNewDeviceTitle;

	private RCTitleBarV3 titleBar;
	private ScanningDevicesWidgetV42 scanningWidget;
	private ListView resultListView;
	private TextView deviceCountView;

	// not found layout
	private View noDevicesView;

	private View notFoundButtonsGroup;
	private View notFoundAnimationGroup;

	// wifi layout
	private View wifiGroup;
	private TextView setWifiTextView;
	private TextView retryScanTextView;
	private TextView ssidTextView;

	/**
	 * Starts empty so initViews can set the label before onStart has read the Wi-Fi connection.
	 */
	private String ssid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scanning_devices_v42);
		applyDarkStatusBar();
		this.initViews();
	}

	/**
	 * Only loads the add-new-device title string into its field.
	 */
	private void applyDarkStatusBar() {
		this.addNewDeviceTitle = this.getResources().getString(R.string.add_new_device);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on every onStart, so coming back from Wi-Fi settings refreshes the network name.
		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiConnectionInfo = wifiManager.getConnectionInfo();
		if (wifiConnectionInfo != null) {
			this.ssid = wifiConnectionInfo.getSSID();
			// remove extra "" and show the ssid
			if (this.ssid != null && this.ssid.startsWith("\"") && this.ssid.endsWith("\"") && this.ssid.length() > 2) {
				this.ssid = this.ssid.substring(1, this.ssid.length() - 1);
				Log.i("ScanningDeviceActivityV4", "ssid: " + this.ssid);
				ssidTextView.setText(this.ssid);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// cancel scan task now
		if (scanningWidget != null) {
			scanningWidget.stopScan();
		}
		super.onDestroy();
	}

	public boolean isTitleBarEnabled() {
		return true;
	}

	private void initViews() {
		this.titleBar = (RCTitleBarV3) findViewById(R.id.activity_scanning_devices_v3_titlebar);
		this.titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
		this.titleBar.setLeftTitle(this.addNewDeviceTitle);
		this.titleBar.setLeftTitleTextViewVisible(true);
		this.titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.noDevicesView = findViewById(R.id.activity_scanning_devices_v4_no_found_devices);

		// not found buttons
		this.notFoundButtonsGroup = findViewById(R.id.activity_scanning_devices_not_found_buttons_group);
		notFoundAnimationGroup = findViewById(R.id.activity_scanning_devices_not_found_buttons_animation_group);
		wifiGroup = findViewById(R.id.activity_scanning_devices_v42_wifi_group);
		setWifiTextView = (TextView) findViewById(R.id.activity_scanning_devices_set_wifi_textview);
		retryScanTextView = (TextView) findViewById(R.id.activity_scanning_devices_retry_scan_textview);

		// Hides the not-found layout before rescanning; onScanFinish shows it again if the list is
		// still empty.
		retryScanTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateViewVisibility(false);
				scanningWidget.startScan();
			}
		});

		// Looks up the same view as the setWifiTextView field. Opens the system Wi-Fi settings;
		// returning triggers onStart and a focus-driven rescan.
		TextView setWifiTextView = (TextView) findViewById(R.id.activity_scanning_devices_set_wifi_textview);
		setWifiTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent);
			}
		});

		// header and listview
		this.deviceCountView = (TextView) this.findViewById(R.id.activity_scanning_devices_v4_listheader_device_count_textview);
		this.resultListView = (ListView) this.findViewById(R.id.activity_scanning_result_listview);
		// Routes Airkan device-list changes to airkanListener, which rebuilds the list.
		this.setDeviceListListener(this.airkanListener);
		this.resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// add binder
				ParcelDeviceData data = (ParcelDeviceData) parent.getAdapter().getItem(position);
				String deviceKey = getDeviceMac(data);
				AssistantStatistics.InstallType installType = AssistantStatistics.InstallType.MANUAL; // 手动安装遥控器
				// first, check it's in quick mode or not
				Intent starter = getIntent();
				if (starter != null && starter.hasExtra("quick")) {
					boolean isQuickMode = starter.getBooleanExtra("quick", false);
					if (isQuickMode) {
						installType = AssistantStatistics.InstallType.QUICK;
					} else {
						installType =AssistantStatistics.InstallType.MANUAL; // 手动安装遥控器
					}
				}
				Log.i("ScanningDeviceActivity", "onItemClick, add binder: " + deviceKey + " MANAGEMENT TYPE: " + installType);
				// Binds the device by the key from getDeviceMac, then closes the screen.
				getDeviceManager().addBinder(deviceKey);
				finish();
			}
		});

		// ssid
		ssidTextView = (TextView) this.findViewById(R.id.activity_scanning_devices_v42_ssid_textview);
		ssidTextView.setText(this.ssid);

		// scanning widget
		this.scanningWidget = (ScanningDevicesWidgetV42) this.findViewById(R.id.activity_scanning_devices_widget_v42);
		this.scanningWidget.setOnScaningListener(new ScanningDevicesWidgetV42.ScanListener() {
			@Override
			public void onScanStart() {
			}

			@Override
			public void onScanFinish() {
				// A null adapter means updateDeviceList has not run yet, so visibility is left as
				// it is. A count of 0 switches to the not-found layout.
				if (resultListView != null) {
					if (resultListView.getAdapter() != null) {
						int count = resultListView.getAdapter().getCount();
						updateViewVisibility(count == 0);
					}
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Starts a scan on every focus gain, including after returning from settings or closing a
		// dialog, not only the first time.
		if (hasFocus) {
			if (this.scanningWidget != null) {
				this.scanningWidget.startScan();
			}
		}
	}

	@Override
	protected String getActivityName() {
		return "ScanningDeviceActivity";
	}

	@Override
	protected void onAirkanReady() {
		// Fills the list right away with the devices that are already known once the connection is
		// ready.
		Log.i("ScanningDeviceActivity", "onAirkanReady , updateShowDeviceList");
		this.updateDeviceList();
	}


	private AirkanClient.DeviceListListener airkanListener = new AirkanClient.DeviceListListener() {

		@Override
		public void onDeviceListChanged(List<ParcelDeviceData> result) {
			// The passed list is only logged; updateDeviceList queries again so that the binder
			// filtering stays in one place.
			Log.i("ScanningDeviceActivity", "onAirkanDeviceChanged, result size: " + result.size());
			updateDeviceList();
		}
	};

	/**
	 * Does nothing when there is no device manager, which leaves the adapter null for
	 * onScanFinish.
	 */
	private void updateDeviceList() {
		Log.i("ScanningDeviceActivity", "updateShowDeviceList");
		ArrayList<ParcelDeviceData> deviceList = new ArrayList<>();
		ArrayList<ParcelDeviceData> binderDeviceList = new ArrayList<>();
		if (getDeviceManager() != null) {
			try {
				// On failure the loop carries on with whatever deviceList holds, so a query that
				// adds nothing shows zero devices.
				getDeviceManager().queryDevices(deviceList);
			} catch (AirkanException e) {
				e.printStackTrace();
			}

			for (ParcelDeviceData dev : deviceList) {
				Log.i("ScanningDeviceActivity", "scan local parcel , name: " + dev.name + " mac: " + getDeviceMac(dev));
			}

			getDeviceManager().queryBinders(binderDeviceList);

			Log.i("ScanningDeviceActivity", "device list size: " + deviceList.size() + " binder device list: " + binderDeviceList.size());

			// list needing to show
			List<ParcelDeviceData> showList = new ArrayList<ParcelDeviceData>();

			// keep scanned devices that are not bound yet
			for (ParcelDeviceData tvDevice : deviceList) {
				// Bound devices are dropped, e.g. 5 scanned with 2 bound leaves 3 to show.
				if (!isInBinderList(tvDevice, binderDeviceList)) {
					showList.add(tvDevice);
				}
			}

			// With the example above, the header shows a count of 3.
			this.deviceCountView.setText("找到" + showList.size() + "个设备");

			// Only hides the not-found layout here; showing it is left to onScanFinish, so an
			// empty list partway through a scan does not switch screens.
			if (!showList.isEmpty()) {
				updateViewVisibility(false);
			}

			// adapter
			BaseAdapter emptyAdapter = new DeviceListAdapter(new ArrayList<ParcelDeviceData>());
			// A new adapter replaces the old one on every rebuild.
			resultListView.setAdapter(new DeviceListAdapter(showList));

			int childCount = resultListView.getChildCount();
		}
	}

	/**
	 * Compares the binder's mac with getDeviceMac of the device by linear search. A null on either
	 * side never matches, so a device without a MAC is always shown.
	 */
	private boolean isInBinderList(ParcelDeviceData dev, ArrayList<ParcelDeviceData> binderDeviceList) {
		for (ParcelDeviceData binderedDevice : binderDeviceList) {
			String key = binderedDevice.mac;
			String macAddress = getDeviceMac(dev);
			if (key != null && macAddress != null && key.equals(macAddress)) {
				return true;
			}
		}
		return false;
	}

	private class DeviceListAdapter extends BaseAdapter {

		/**
		 * Replaced by the constructor argument, which is kept by reference, not copied.
		 */
		private List<ParcelDeviceData> items = new ArrayList<ParcelDeviceData>();

		public DeviceListAdapter(List<ParcelDeviceData> data) {
			items = data;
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
			// Every id is 0; item clicks look items up by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DeviceViewHolder holder;
			View ret;
			// Reuses a recycled row together with the holder stored in its tag. The setTag below
			// also attaches a newly created holder.
			if (convertView == null) {
				ret = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.scan_device_listview_item, null);
				holder = new DeviceViewHolder(ret);
			} else {
				holder = (DeviceViewHolder) convertView.getTag();
				ret = convertView;
			}
			ret.setTag(holder);
			ParcelDeviceData data = (ParcelDeviceData) getItem(position);
			Log.i("ScanningDeviceActivity", "getView position: " + position + " name: " + data.name);
			// A platformId of 600 or more gets the TV icon, e.g. 600 gives the TV icon and 599 the
			// box icon.
			if (data.platformId >= 600) {
				holder.getIcon().setImageResource(
						R.drawable.devices_icon_tv_small);
			} else {
				holder.getIcon().setImageResource(
						R.drawable.devices_icon_box_small);
			}
			holder.getName().setText(data.name);
			return ret;
		}

	}

	/**
	 * Looks up the row's child views on first access and caches them for recycled rows.
	 */
	private class DeviceViewHolder {
		private View itemView;
		private ImageView icon;
		private TextView name;

		public DeviceViewHolder(View view) {
			itemView = view;
		}

		public ImageView getIcon() {
			if (this.icon == null) {
				this.icon = (ImageView) this.itemView.findViewById(R.id.scan_device_device_icon_imageview);
			}

			return this.icon;
		}

		public TextView getName() {
			if (this.name == null) {
				this.name = (TextView) this.itemView.findViewById(R.id.scan_device_device_name_textview);
			}

			return this.name;
		}
	}

	/**
	 * true shows the not-found buttons, hides the scanning widget and Wi-Fi group, and removes the
	 * list from the layout. false does the reverse.
	 */
	private void updateViewVisibility(boolean isNoDeviceFound) {
		if (!isNoDeviceFound) {
			this.noDevicesView.setVisibility(View.INVISIBLE);
		}

		this.noDevicesView.setVisibility(isNoDeviceFound ? View.VISIBLE : View.INVISIBLE);

		this.scanningWidget.setVisibility(isNoDeviceFound ? View.INVISIBLE : View.VISIBLE);
		this.notFoundButtonsGroup.setVisibility(isNoDeviceFound ? View.VISIBLE : View.INVISIBLE);
		this.wifiGroup.setVisibility(!isNoDeviceFound ? View.VISIBLE : View.INVISIBLE);

		// GONE rather than INVISIBLE, so the hidden list takes no space while the not-found layout
		// shows.
		this.resultListView.setVisibility(isNoDeviceFound ? View.GONE : View.VISIBLE);
	}

}
