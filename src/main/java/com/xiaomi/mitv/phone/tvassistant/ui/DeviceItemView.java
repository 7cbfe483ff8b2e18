/*
 * Builds a device row in code: an icon on the left, the name with an optional Wi-Fi icon and SSID
 * line beneath it, and a check mark on the right. updateState picks the icon, check visibility and
 * text colours from the device type, connection and online state, with connected taking precedence
 * over online. Sibling views are placed by RelativeLayout rules that refer to the fixed ids 1, 10
 * and 20, so those ids must stay unique within their parent layouts.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.adapter.DeviceItemAdapter;

public class DeviceItemView extends RelativeLayout {

	private ImageView iconView;
	private TextView nameView;
	private TextView ssidView;
	private ImageView checkIcon;
	private boolean connected = false;
	private boolean online;
	private Context context;
	private DeviceItemAdapter.DeviceListItem adapterData;
	private boolean showSsid = false;
	// 0 = Mi box, 1 = Mi TV
	private int deviceType = 0;
	private ImageView wifiIcon;
	
	public DeviceItemView(Context context, boolean showSsid) {
		super(context);
		this.context = context;
		this.showSsid = showSsid;
		initViews();
	}
	
	/**
	 * Only 0 and 1 select icons; call this before updateState or setOnline, since both read the
	 * type to choose the drawable.
	 */
	public void setDeviceType(int deviceType) {
		this.deviceType=deviceType;
	}

	public DeviceItemAdapter.DeviceListItem getAdapterData() {
		return adapterData;
	}

	public void setAdapterData(DeviceItemAdapter.DeviceListItem data) {
		this.adapterData = data;
	}

	/**
	 * For the add entry only the icon and check mark change; the connected and online fields keep
	 * their earlier values.
	 */
	public void updateState(boolean isAddView,boolean connected, boolean online) {
		if(isAddView){
			iconView.setImageResource(R.drawable.device_icon_add);
			checkIcon.setVisibility(View.INVISIBLE);
		}else{
			this.connected = connected;
			this.online = online;
			checkIcon.setVisibility(connected ? VISIBLE : INVISIBLE);
			// A type other than 0 or 1 leaves the id at 0.
			int deviceIconId = 0;
			if(deviceType == 0){
				deviceIconId = connected ? R.drawable.device_mibox_connected
						: (online ? R.drawable.device_mibox_online : R.drawable.device_mibox_offline);
			}else if(deviceType == 1){
				deviceIconId = connected ? R.drawable.device_mitv_connected
						: (online ? R.drawable.device_mitv_online : R.drawable.device_mitv_offline);
			}
			iconView.setImageResource(deviceIconId);
			// The colour follows the same precedence as the icon: connected first, then online,
			// otherwise the 10 percent white.
			int colorId = connected ? R.color.device_connected_color : (online ? R.color.white_50_percent : R.color.white_10_percent);
			nameView.setTextColor(this.getResources().getColor(colorId));
			// The SSID row is only attached when showSsid was set at construction, so its colour
			// and Wi-Fi icon are only updated then.
			if(showSsid){
				ssidView.setTextColor(this.getResources().getColor(colorId));
				int wifiIconId =  connected ? R.drawable.remote_icon_wifi_focus : (online ? R.drawable.remote_icon_wifi_normal : R.drawable.remote_icon_wifi_disable);
				wifiIcon.setImageResource(wifiIconId);
			}
		}
	
	}
	
	public void setIconDrawable(Drawable drawable) {
		iconView.setImageDrawable(drawable);
	}

	public Drawable getIconDrawable() {
		return iconView.getDrawable();
	}
	
	private void initViews() {
		iconView = new ImageView(getContext());
		// Id 1 is the anchor for the info block's RIGHT_OF rule below.
		iconView.setId(1);
		iconView.setScaleType(ImageView.ScaleType.CENTER);
		int height = getResources().getDimensionPixelSize(R.dimen.margin_248);
		LayoutParams iconLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, height);
		iconLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconLayoutParams.leftMargin = (int)getResources().getDimension(R.dimen.margin_45);
		addView(iconView, iconLayoutParams);

		RelativeLayout deviceInfoView = new RelativeLayout(context);
		LayoutParams deviceInfoParent = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		deviceInfoParent.addRule(RelativeLayout.RIGHT_OF, 1);
		deviceInfoParent.addRule(RelativeLayout.CENTER_VERTICAL);
		deviceInfoParent.leftMargin = (int) getContext().getResources().getDimension(R.dimen.margin_55);
		addView(deviceInfoView, deviceInfoParent);

		nameView = new TextView(context);
		// Id 10 anchors the BELOW rules of the SSID row and its children.
		nameView.setId(10);
		nameView.setSingleLine(true);
		nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimensionPixelSize(R.dimen.margin_48));
		LayoutParams nameViewLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		deviceInfoView.addView(nameView, nameViewLayoutParams);
		
		RelativeLayout ssidWifiListView = new RelativeLayout(context);
		LayoutParams ssidWifiLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ssidWifiLayoutParams.addRule(RelativeLayout.BELOW, 10);
		// The SSID row is built either way but only attached when showSsid is set; otherwise
		// setSSID still writes to the detached view.
		if(showSsid){
			deviceInfoView.addView(ssidWifiListView, ssidWifiLayoutParams);
		}
		
		wifiIcon = new ImageView(context);	
		// Id 20 lets the SSID text sit RIGHT_OF the Wi-Fi icon.
		wifiIcon.setId(20);
		wifiIcon.setImageResource(R.drawable.remote_icon_wifi_normal);
		LayoutParams ssidIconParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		ssidIconParams.addRule(RelativeLayout.BELOW,10);
		ssidIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		ssidView = new TextView(context);
		ssidView.setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.margin_36));
		LayoutParams ssidViewParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ssidViewParams.addRule(RelativeLayout.BELOW, 10);
		ssidViewParams.addRule(RelativeLayout.RIGHT_OF, 20);
		ssidViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
		ssidViewParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_20);
		ssidWifiListView.addView(wifiIcon,ssidIconParams);
		ssidWifiListView.addView(ssidView, ssidViewParams);

		checkIcon = new ImageView(getContext());
		checkIcon.setId(100);
		RelativeLayout.LayoutParams checkIconLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		checkIconLayoutParams.addRule(CENTER_VERTICAL);
		checkIconLayoutParams.addRule(ALIGN_PARENT_RIGHT);
		checkIconLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_70);
		checkIcon.setImageResource(R.drawable.tick_blue);
		addView(checkIcon, checkIconLayoutParams);
	}
	
	public void setSSID(String ssidStr){
		ssidView.setText(ssidStr);
	}

	public void setDeviceName(String name) {
		this.nameView.setText(name);
	}

	public String getDeviceName() {
		// Reads back the displayed text, so it returns whatever setDeviceName last set, or an
		// empty string before that.
		return nameView.getText().toString();
	}

	/**
	 * Only the icon changes here; the check mark, text colours and connected flag stay as they
	 * were. A connected device therefore shows its online or offline icon rather than the
	 * connected one.
	 */
	public void setOnline(boolean online) {
		this.online = online;

		int id =0;
		if(deviceType == 0){
			id = (online ? R.drawable.device_mibox_online : R.drawable.device_mibox_offline);
		}else if(deviceType == 1){
			id = (online ? R.drawable.device_mitv_online : R.drawable.device_mitv_offline);
		}
		iconView.setImageResource(id);
	}
	
	public ImageView getIconImageView() {
		return iconView;
	}
}
