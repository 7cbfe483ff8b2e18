/*
 * Shows a full-width popup that lists the user's bound devices so one can be picked, a new one
 * added, or the list refreshed. updateDevices turns ParcelDeviceData into BinderItem rows and
 * splits them into local devices, which are listed at once, and non-local ones. It then asks
 * RemoteAccessProvider for a JSON list of online devices. Its response marks the remote items, and
 * on the handler's thread a Wi-Fi scan, cached in scanResults, decides which non-local items are
 * in range. refreshList then sets the final rows. User actions go out through PopupCallback;
 * without setCallback, list taps do nothing and the add and title taps only dismiss.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.popup;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.xiaomi.mitv.assistantcommon.ApManagementHolder;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.assistantcommon.infrared.IrManager;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessProvider;
import com.xiaomi.mitv.phone.remotecontroller.common.client.RemoteAccessUtils;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.tvassistant.ApManagementUtils;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anchored to the bottom of the parent and dismissed by outside touches, the close image or the
 * background image.
 */
public class NoConnectedDevicePopup extends PopupWindow {

	private Context context = null;

	/**
	 * Supplies bound-device queries and refreshes, and decides through isBinderSupported whether
	 * an offline local device is kept in the list.
	 */
	private DeviceManager remoteController = null;

	/**
	 * May stay null; every use checks it first.
	 */
	private PopupCallback callback = null;

	private TextView titleEditTextView = null;

	private ViewGroup addDeviceGroup = null;
	private ViewGroup selectTitleGroup = null;
	private TextView addDeviceTextView = null;
	private AssistantLoadingView loadingView = null;
	private View binderGroup = null;
	private ListView binderListView = null;
	private BinderAdapter adapter;
	/**
	 * Created in the constructor, so it posts to that thread's looper; JSON responses are handed
	 * back through it before the list is rebuilt.
	 */
	private Handler handler = null;

	public NoConnectedDevicePopup(Context context, DeviceManager deviceManager) {
		super(LayoutInflater.from(context).inflate(
				R.layout.popup_no_connected_device, null));

		this.context = context;
		this.remoteController = deviceManager;

		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setAnimationStyle(R.style.pop_device_list_style);
		// A non-null background is what lets setOutsideTouchable dismiss the popup on outside
		// touches on older Android versions.
		this.setBackgroundDrawable(new ColorDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		handler = new Handler();
		// Runs after super has inflated the content view, which findViews reads through
		// getContentView.
		findViews();
	}

	public void setCallback(PopupCallback c) {
		this.callback = c;
	}

	private void findViews() {
		View contentView = getContentView();

		ImageView tmpImageView = (ImageView) contentView
				.findViewById(R.id.popup_no_connected_close_imageview);
		tmpImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		titleEditTextView = (TextView) contentView.findViewById(R.id.popup_no_connected_device_title_edit_textview);
		loadingView = (AssistantLoadingView) contentView.findViewById(R.id.popup_no_connected_loadingview);
		loadingView.setLoadingDrawableResId(R.drawable.loading_big_anim);
		loadingView.setHitText("正在加载");

		binderGroup = contentView.findViewById(R.id.popup_no_connected_select_binder_group);
		binderListView = (ListView) contentView.findViewById(R.id.popup_no_connected_select_binder_listview);
		binderListView.setFocusableInTouchMode(true);
		// Items that are neither connected nor remote are the non-local devices kept because their
		// BSSID was in the scan. For these, a tap only reveals the row's switch controls.
		// Connected or remote items dismiss the popup and are reported straight away.
		binderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.e("NoConnectedDevicePopup","mBinderListView,  onItemClick");
				if (callback != null){
					final BinderItem item = (BinderItem) parent.getItemAtPosition(position);

					if (!item.isConnected() && !item.isRemote()){
						DeviceViewHolder holder = (DeviceViewHolder) view.getTag();
						if (holder != null){
							final View switchGroup = holder.getSwitchGroup();
							// An already visible switch group is not animated again, so repeated
							// taps on the same row have no further effect.
							if (switchGroup.getVisibility() != View.VISIBLE){
								// The laid-out x is read before the group is moved to x=2000, so
								// the animator can slide it back to that position over 300 ms. The
								// group becomes visible only in onAnimationStart.
								int initX = (int) switchGroup.getX();
								Log.e("NoConnectedDevicePopup","initX: "+ initX);
								switchGroup.setX(2000);
								final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(switchGroup,"x",initX);
								objectAnimator.setDuration(300);

								objectAnimator.addListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(Animator animation) {
										switchGroup.setVisibility(View.VISIBLE);
									}

									@Override
									public void onAnimationEnd(Animator animation) {

									}

									@Override
									public void onAnimationCancel(Animator animation) {

									}

									@Override
									public void onAnimationRepeat(Animator animation) {

									}
								});
								objectAnimator.start();
							}
						}
					}else {
						dismiss();
						callback.onSelectDevice(item);
					}
				}
			}
		});

		addDeviceGroup = (ViewGroup) contentView.findViewById(R.id.popup_no_connected_device_adddevice_group);
		addDeviceTextView = (TextView) contentView.findViewById(R.id.popup_no_connected_device_adddevice_textview);

		addDeviceGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onAddDevice();
				}
				dismiss();
			}
		});

		// The title text is hidden by updateDevices when the list is empty, so this refresh is
		// offered only when there are devices.
		titleEditTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onRefresh();
				}
				dismiss();
			}
		});

		final ImageView refreshImageView = (ImageView) contentView.findViewById(R.id.popup_no_connected_title_refresh_imageview);
		selectTitleGroup = (ViewGroup) contentView.findViewById(R.id.popup_no_connected_select_title_group);
		adapter = new BinderAdapter(new ArrayList<BinderItem>());
		binderListView.setAdapter(adapter);
		// Refreshes in place without closing. queryBinders fills the fresh list, which is
		// re-rendered with scanWifi false so a cached scan is reused if one exists. Only then is
		// refreshBinders(true) called.
		selectTitleGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 点击刷新按钮的时候，发送查询命令
				refreshImageView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.refresh_rotate));
				List<ParcelDeviceData> data = new ArrayList<ParcelDeviceData>();
				remoteController.queryBinders(data);
				updateDevices(data,false);
				remoteController.refreshBinders(true);
			}
		});

		tmpImageView = (ImageView) contentView.findViewById(R.id.popup_no_connected_device_background_imageview);
		tmpImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The empty listener makes the list area clickable, so taps inside it are consumed there.
		ViewGroup tmpViewGroup = (ViewGroup) contentView.findViewById(R.id.popup_no_connected_select_binder_group);
		tmpViewGroup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	/**
	 * A null list shows nothing. The height leaves room for the top of the visible frame and the
	 * margin_170 bottom offset. For example, with a 1920 px screen, a 60 px top and a 100 px
	 * margin, the height is 1760. scanWifi is true here, so each show starts a fresh Wi-Fi scan.
	 */
	public void show(View parent, List<ParcelDeviceData> binders) {
		if (binders != null){
			updateDevices(binders, true);

			Rect frame = new Rect();
			parent.getWindowVisibleDisplayFrame(frame);
			int top = frame.top;
			Log.i("NoConnectedDevicePopup", "StatusBarHeight:" + top);

			int height = context.getResources().getDisplayMetrics().heightPixels;
			int h = context.getResources().getDimensionPixelSize(R.dimen.margin_170);
			setHeight(height - h - top);

			showAtLocation(parent,Gravity.BOTTOM,0,
					context.getResources().getDimensionPixelSize(R.dimen.margin_170));
		}
	}



	/**
	 * Rows are replaced wholesale by setItems, and every row reports id 0.
	 */
	private class BinderAdapter extends BaseAdapter {

		private List<BinderItem> items = new ArrayList<BinderItem>();

		public BinderAdapter(List<BinderItem> items) {
			this.items = items;
		}

		public void setItems(List<BinderItem> items) {
			this.items = items;
			this.notifyDataSetChanged();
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
			DeviceViewHolder holder = null;
			if (convertView == null){
				// The inflated row keeps its DeviceViewHolder as its tag, so recycled rows reuse
				// the same cached child views.
				convertView = LayoutInflater.from(context).inflate(R.layout.listview_item_binder_selection,null);
				holder = new DeviceViewHolder(convertView);
			}else {
				holder = (DeviceViewHolder) convertView.getTag();
			}

			convertView.setTag(holder);
			final BinderItem item = (BinderItem)getItem(position);
			String name = item.getDevice().name;
			String alias = item.getDevice().alias;
			// A null, empty or whitespace-only alias falls back to the device name.
			if (alias ==null || alias.trim().equals("") ){
				alias = name;
			}
			holder.getNameView().setText(alias);
			holder.getSsidView().setText(item.getDevice().ssid);

			// Any platformId of 600 or more gets the TV icon, and anything below gets the box
			// icon; for example, 601 gives the TV icon and 203 gives the box icon.
			int iconResId = item.getDevice().platformId >= 600 ? R.drawable.devices_icon_tv_small : R.drawable.devices_icon_box_small;
			holder.getIconView().setImageResource(iconResId);

			int networkTextColor = item.isConnected() ? context.getResources().getColor(R.color.global_highlight_orange)
					: context.getResources().getColor(R.color.global_text_9);
			// The label is built as prefix plus bracketed online state, for example "当前网络[离线]" for
			// a connected device with online 0. A remote item replaces the whole label.
			String networkText = item.isConnected() ? "当前网络" : "身边网络";
			String onlineText = item.getDevice().online != 0 ? "在线 " : "离线";
			//拼接字符串网路文案，如当前网络［在线］
			networkText = networkText + "[" + onlineText +  "]";
			networkText = item.isRemote() ? "远程网络" : networkText;
			holder.getNetworkView().setText(networkText);
			holder.getNetworkView().setTextColor(networkTextColor);
			//status
			String status = item.isConnected() ? (item.getDevice().online != 0 ? "设备在线" : "设备离线，点击开机") : "设备来自其它网络";
			status = item.isRemote() ? "远程设备在线" : status;
			holder.getStatusView().setText(status);

			// A new listener is set on every bind so it captures the item for this position and
			// not a recycled row's old item. Items that are not connected are reported at once.
			// Connected ones are reported only when the context is CheckConnectingMilinkActivity
			// with soft AP configured.
			holder.getSwitchTextView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("NoConnectedDevicePopup", "switch wifi onclick");
					if (callback != null){
						if (!item.isConnected()){
							dismiss();
							callback.onSelectDevice(item);
						}else {
							if (context instanceof CheckConnectingMilinkActivity){
								boolean isSoftap = ( (CheckConnectingMilinkActivity) context).isSoftApConfigured();
								if (isSoftap && item.isConnected()){
									Log.e("NoConnectedDevicePopup", "SoftAP is enabled");
									dismiss();
									callback.onSelectDevice(item);
								}
							}
						}
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Looks up each child view on first access and caches it for the life of the row view.
	 */
	private class DeviceViewHolder{

		private View itemView = null;
		private ImageView iconView;
		private TextView nameView;
		private TextView statusView;
		private TextView ssidView;
		private TextView networkView;
		private ViewGroup switchGroup;
		private TextView switchTextView;

		public TextView getStatusView() {
			if (statusView == null){
				statusView = (TextView) itemView.findViewById(R.id.binder_selection_listview_item_device_status_textview);
			}
			return statusView;
		}

		public TextView getNetworkView() {
			if (networkView == null){
				networkView = (TextView) itemView.findViewById(R.id.binder_selection_listview_item_network_textview);
			}
			return networkView;
		}

		public DeviceViewHolder(View convertView) {
			itemView = convertView;
		}

		public ImageView getIconView(){
			if (iconView == null){
				iconView = (ImageView) itemView.findViewById(R.id.binder_selection_listview_item_device_icon_imageview);
			}
			return iconView;
		}

		public TextView getNameView() {
			if (nameView ==null){
				nameView = (TextView) itemView.findViewById(R.id.binder_selection_listview_item_device_name_textview);
			}
			return nameView;
		}

		public TextView getSsidView() {
			if (ssidView == null){
				ssidView = (TextView) itemView.findViewById(R.id.binder_selection_listview_item_ssid_textview);
			}
			return ssidView;
		}

		public ViewGroup getSwitchGroup() {
			if (switchGroup == null){
				switchGroup = (ViewGroup) itemView.findViewById(R.id.binder_selection_listview_item_switch_group);
			}
			return switchGroup;
		}

		public TextView getSwitchTextView() {
			if (switchTextView == null){
				switchTextView = (TextView) itemView.findViewById(R.id.binder_selection_listview_item_switch_textview);
			}
			return switchTextView;
		}
	}


	/**
	 * Last Wi-Fi scan from updateDevices. It stays null until the first scan callback and is
	 * reused when scanWifi is false.
	 */
	private List<ScanResult> scanResults ;
	/**
	 * The final list is reachableItems first, then the non-local items in their original order
	 * that were either seen in the scan or marked remote. For example, with local A and non-local
	 * B (BSSID in scan) and C (remote, not in scan), the rows are A, B, C. A non-local item with
	 * neither flag is dropped.
	 */
	private void refreshList(List<BinderItem> reachableItems,
				 List<BinderItem> binderItems,
				 List<ScanResult> results) {

		List<BinderItem> remoteList = new ArrayList<BinderItem>();
		remoteList.addAll(reachableItems);

		// 可达列表,本地已绑定，json返回在线的远程设备
		List<BinderItem> datas = new ArrayList<BinderItem>();

		List<String> bssidList = new ArrayList<String>();
		for (ScanResult result : results){
			bssidList.add(result.BSSID);
		}

		// A null BSSID never matches, so such items can only appear through the remote flag.
		for (BinderItem item : binderItems){
			if ( item.getDevice().bssid != null && bssidList.contains(item.getDevice().bssid)){
				item.reachable = true;
				// An item seen in the scan is treated as an in-range device even if the JSON query
				// marked it remote, so tapping it reveals the switch controls instead of selecting
				// it.
				item.setRemote(false);
				datas.add(item);
				Log.e("NoConnectedDevicePopup","reachable device: "+ item.getDevice().name);
			}else {
				item.reachable = false;
				if (item.isRemote()){
					datas.add(item);
				}
				Log.e("NoConnectedDevicePopup","wifi not rearchable, "+ item.getDevice().name + " ssid:"+item.getDevice().ssid);
			}
		}
		remoteList.addAll(datas);
		adapter.setItems(remoteList);
	}

	/**
	 * Returns true only when wol is 1, amac is non-null and platformId is outside the listed set.
	 * Null data gives false.
	 */
	public static boolean isListable(ParcelDeviceData data){
		if (data!=null){
			return data.wol == 1 && data.amac != null
					&& data.platformId != 203
					&& data.platformId != 601
					&& data.platformId != 602
					&& data.platformId != 603
					&& data.platformId != 608
					&& data.platformId != 702
					&& data.platformId != 606;
		}
		return false;
	}

	/**
	 * Both conditions are needed: the phone must have an IR emitter, and IrManager must support
	 * the device's platform.
	 */
	public boolean isRemoteControllable(ParcelDeviceData data) {
		if (data != null){
			return IrManager.getInstance(context).hasIrEmitter() && IrManager.isFrequencySupported(data.platformId);
		}
		return false;
	}
	/**
	 * Returns false when there is no DeviceManager or no data.
	 */
	public boolean canConnect(ParcelDeviceData data) {
		if (remoteController != null && data!=null){
			return remoteController.isBinderSupported(data.platformId,data.miVersion);
		}
		return false;
	}

	/**
	 * Null data leaves everything unchanged. An empty list clears the adapter and hides the title.
	 * Otherwise, local devices (local != 0) are marked connected. They are kept if online, or if
	 * offline but connectable, listable or IR-controllable. Non-local devices wait for the remote
	 * query.
	 */
	public void updateDevices(List<ParcelDeviceData> data, boolean scanWifi){

		Log.i("NoConnectedDevicePopup","updateInput,  scanwifi: " + scanWifi);
		if (data != null){

			titleEditTextView.setVisibility(data.isEmpty()? View.INVISIBLE : View.VISIBLE);
			int globalTextColor = context.getResources().getColor(R.color.global_text_6);
			int globalTextGreenColor = context.getResources().getColor(R.color.white_100_percent);
			final List<BinderItem> myDevices = new ArrayList<BinderItem>();

			for (ParcelDeviceData item : data) {
				BinderItem binderItem = new BinderItem();
				binderItem.device = item;
				if (binderItem != null){
					Log.i("NoConnectedDevicePopup", "parcel data, mac: " + item.mac + " name:" + item.name + " isLocal: " + item.local
							+ " isOnline: " + item.online + " bssid: " + item.bssid + " ssid: " + item.ssid + "  wol: " + item.wol + " aMac: "+item.amac + " pid: " + item.platformId);
				}
				myDevices.add(binderItem);
			}

			if (!myDevices.isEmpty()) {
				final List<BinderItem> remoteAdapterDatas = new ArrayList<BinderItem>();
				final List<BinderItem> adapterDatas = new ArrayList<BinderItem>();

				for (BinderItem item : myDevices) {
					if (item.getDevice().local == 0) {
						Log.i("NoConnectedDevicePopup", "remoteAdapterDatas.add: "+item.getDevice().mac);
						item.connected = false;
						remoteAdapterDatas.add(item);
					} else {
						item.connected = true;
						if (item.getDevice().online != 0) {
							adapterDatas.add(item);
						} else {
							Log.e("NoConnectedDevicePopup", "parcel data : wol " + item.getDevice().wol + " a mac:" + item.getDevice().amac);
							if (canConnect(item.getDevice()) || isListable(item.getDevice()) || isRemoteControllable(item.getDevice())) {
								adapterDatas.add(item);
							}
						}
					}
				}

				// If no local device qualifies, the adapter keeps its previous rows until
				// refreshList replaces them.
				if (adapterDatas.size() > 0 ){
					adapter.setItems(adapterDatas);
				}

				// Each call installs a new listener on the shared provider, each closing over this
				// call's two lists.
				RemoteAccessProvider.getInstance().setJsonListener(new RemoteAccessUtils.JsonListener() {
					@Override
					public void onResponse(final JSONObject response) {
						if (response != null){
							Log.e("NoConnectedDevicePopup","received query result: "+ response.toString());
							try{
								// Status 0 is treated as success. Each entry with online true is
								// matched to remote items through RcSettings.deviceKey, ignoring
								// case. A match sets online to 1 and the remote flag. A missing
								// key throws JSONException, which stops the loop over the
								// remaining entries.
								int status = response.getInt("status");
								if (status == 0){
									JSONArray data = response.getJSONArray("data");
									for ( int i = 0; i < data.length(); i++ ){
										JSONObject dataObj = data.getJSONObject(i);
										boolean isOnline = dataObj.getBoolean("online");
										if (isOnline){
											String deviceId = dataObj.getString("deviceId");
											for (BinderItem item: remoteAdapterDatas){
												String key = RcSettings.deviceKey(item.getDevice());
												if (deviceId.equalsIgnoreCase(key)){
													item.getDevice().online = 1;
													item.setRemote(true);
													Log.i("NoConnectedDevicePopup","remote device online: "+ item.getDevice().name);

												}
											}
											
										}
									}
								}else {
									Log.e("NoConnectedDevicePopup","query online device result error");
								}
							}catch (JSONException e){
								e.printStackTrace();
							}finally {
								// Runs even after a non-zero status or a JSON error, so any
								// non-null response leads to one list rebuild.
								handler.post(new Runnable() {
									@Override
									public void run() {
										final List<BinderItem> reachableList = new ArrayList<BinderItem>();
										reachableList.addAll(adapterDatas);
										// The cached scan is used only when this call did not ask
										// for a fresh one and a cache exists. Otherwise a new scan
										// replaces the cache before refreshList runs.
										if (scanResults != null && !scanWifi){
											refreshList(adapterDatas, remoteAdapterDatas, scanResults);
										}else {
											ApManagementHolder.getApManagementUtils(context).getAvailableAPs(new ApManagementUtils.ScanCallback() {
												@Override
												public void onScanResults(List<ScanResult> results) {
													Log.i("NoConnectedDevicePopup","results is : "+ results.toString() + " wifi size: "+ results.size());
													scanResults = results;
													refreshList(adapterDatas,remoteAdapterDatas,results);
												}
											});
										}
									}
								});
							}
						}
					}
				});

				RemoteAccessProvider.getInstance().fetchInfo();

			}else {
				adapter.setItems(myDevices);
			}
		}
	}

	/**
	 * connected is set from the device's local flag, reachable means a non-local device's BSSID
	 * was in the last scan, and remote means the JSON query reported it online. The outer class
	 * writes connected and reachable directly.
	 */
	public static class BinderItem{

		private ParcelDeviceData device;
		private boolean connected = false;
		private boolean reachable = false;
		private boolean remote = false;

		public ParcelDeviceData getDevice() {
			return device;
		}

		public boolean isConnected(){
			return connected;
		}

		/** In this network (the caller's "reachable"): connected directly or woken. */
		public boolean isReachable(){
			return connected;
		}

		/** Its Wi-Fi is in range (seen in the scan): the phone switches to it, then connects. */
		public boolean isHotspot(){
			return reachable;
		}

		public void setRemote(boolean isRemote){
			remote = isRemote;
		}

		public boolean isRemote(){
			return remote;
		}
		
	}

	/**
	 * onSelectDevice is called after the popup is dismissed. onAddDevice and onRefresh are called
	 * before the popup dismisses itself.
	 */
	public interface PopupCallback {

		public void onAddDevice();
		public void onSelectDevice(final BinderItem item);
		public void onRefresh();
	}


}
