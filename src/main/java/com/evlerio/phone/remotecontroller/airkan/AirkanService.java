/*
 * Runs a bound Android service that tracks the devices reported by a DeviceManager, plus the
 * "binder" devices it reports. It chooses one of those devices, connects and authenticates through
 * a RemoteControlManager, and then opens UDT control and data channels to the device's address.
 * DeviceManager callbacks post their map updates and connect attempts to a private worker-thread
 * handler, so that work runs one step at a time, while listener fan-out is posted to mainHandler.
 * A shared ReconnectState holds the current ConnectParam, the attempt count and an idle flag, and
 * the flag lets only one check or connect cycle run at a time. onCreate builds the maps and the
 * worker thread, the first onBind builds the DeviceManager, and onDestroy closes the channels and
 * saves the map of preferred devices per network.
 */
package com.evlerio.phone.remotecontroller.airkan;

import android.accounts.Account;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.evlerio.util.NetUtils;
import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager.VideoEventListener;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.evlerio.remotecontroller.phone.util.DeviceHelper;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl.UdtConnectListener;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTOperationClientManager;
import com.xiaomi.mitv.socialtv.common.auth.AuthToken;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements AirkanClient directly, so every client call lands on this one instance; state is
 * shared between the binder thread, the worker thread and the main thread.
 */
public class AirkanService extends Service implements AirkanClient{

	/**
	 * onBind returns this same binder object to every client, so all bound clients share the maps,
	 * the listener lists and the single connection.
	 */
	private final AirkanClient.ClientBinder binder = new AirkanClient.ClientBinder(this);

	/**
	 * Set only in onConnectSuccess, from the activeDevices lookup of the connect parameter, and
	 * cleared in connectFailed; it stays null while a connect is still in progress.
	 */
	private ParcelDeviceData connectedDevice = null;

	/**
	 * Stays -1 until DeviceListener.onStatusChanged2 stores the DeviceManager's state;
	 * getOperatorCode returns it unchanged.
	 */
	private int localBinderState = -1;

	private static final String tag = "AirkanService";

	/**
	 * deviceMap and localOnlineBinders are keyed by getDeviceKey under keyType, which is MAC from
	 * onCreate. binderMap is always keyed by the raw mac field.
	 */
	private ConcurrentHashMap<String, ParcelDeviceData> deviceMap;
	private ConcurrentHashMap<String, ParcelDeviceData> binderMap;
	private ConcurrentHashMap<String, ParcelDeviceData> localOnlineBinders;

	/**
	 * An alias of deviceMap or of localOnlineBinders, never a copy. Connect lookups, auto-connect
	 * choices and reconnect checks all go through it, so binder mode limits connections to local
	 * online binders.
	 */
	private ConcurrentHashMap<String, ParcelDeviceData> activeDevices;
	/**
	 * Holds one operation manager per appID. onBind and getOperationManager create them,
	 * START_CONNECT opens their channels and onDestroy closes every one.
	 */
	private ConcurrentHashMap<Integer, UDTOperationClientManager> udtOperationManagers;

	/**
	 * The listener lists are plain ArrayLists; add and remove skip duplicates and missing entries,
	 * and the notify tasks walk them on the main thread.
	 */
	private List<AirkanClient.DeviceListListener> deviceChangeListeners;

	private List<AirkanClient.IntCallback> localBinderListeners;
	private List<AirkanClient.DeviceSelectionListener> binderChangeListeners;
	private List<AirkanClient.DeviceUpdateCallback> connectListeners;
	private List<RemoteControlManager.VideoEventListener> rcEventListeners;
	private List<UDTClientManagerImpl.UdtConnectListener> dataUdtListeners;
	private List<UDTClientManagerImpl.UdtConnectListener> ctrlUdtListeners;
	private List<AirkanClient.SimpleCallback> deviceOpenListeners;

	private DeviceManager rcClient;
	private UDTClientManager udtClientManager;
	private RemoteControlManager rcClientManager;
	private KeyType keyType;

	private Handler workHandler;
	/**
	 * Set in DeviceListener.onOpened and never cleared. Until then queryAirkanDevices returns null
	 * and connectToDevice fails with a retry check.
	 */
	private boolean deviceManagerReady = false;
	private boolean supportBinder = false;
	private boolean created = false;
	private boolean binderPending = true; // 为false时会把设备列表中的设备自动添加为binder
	private String extra = null;

	/**
	 * When the account changes, this marks binders as pending again, so autoAddBinderIfNeeded
	 * stops adding them, and it sends a fresh binder key to the DeviceManager.
	 */
	private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(tag, "Received broadcast: " + action);
			if (action.equals("com.fenrerex.assistant.action.ACCOUNT_CHANGED")) {
				binderPending = true;
				requestBinderKey();
			}
		}
	};

	/**
	 * Holds the state of the connect cycle in progress. It is written mostly on the worker thread
	 * but read from the main and callback threads, which is why idle is atomic.
	 */
	private class ReconnectState {
		/**
		 * true means no check or connect is queued or running; postCheckConnect drops new checks
		 * while it is false.
		 */
		AtomicBoolean idle;
		ConnectParam connectParam;
		/**
		 * -1 means a fresh cycle. connectToDevice adds one before comparing with the limit, so the
		 * first attempt after -1 runs with count 0, while a check that reset it to 0 starts at 1.
		 */
		int reconnectCount;
		boolean autoFlag = true;

		ReconnectState() {
			idle = new AtomicBoolean(true);
			reconnectCount = -1;
		}

		/**
		 * Resolves the connect value against activeDevices, so it gives a device only after the
		 * value has been converted to keyType form and the device is still in the active map.
		 */
		ParcelDeviceData getConnectedData() {
			if (connectParam != null
					&& !TextUtils.isEmpty(connectParam.value)) {
				return activeDevices.get(connectParam.value);
			}
			return null;
		}

	}

	private class ConnectParam {
		/**
		 * Keeps the key kind the caller supplied even after value is converted; connectToDevice
		 * uses it to choose between name-based and address-based authentication.
		 */
		KeyType keyType;
		KeyType originKey;
		String value;
		/**
		 * Used only by the address-based authenticateWithCode path; the shorter constructors fix
		 * it at 6091.
		 */
		int port = 6091;
		/**
		 * true once value is known to be in keyType form, either because the kinds already matched
		 * or because a matching active device was found.
		 */
		boolean converted;
		/**
		 * When true, a connect turns off automatic discovery, and a failed or missing device leads
		 * to retries instead of giving up.
		 */
		boolean reconnect;

		/**
		 * originKey copies keyType here and only toString reads it.
		 */
		public ConnectParam(KeyType keyType, int port, String value,
				boolean converted, boolean reconnect) {
			super();
			this.keyType = keyType;
			this.port = port;
			this.value = value;
			this.converted = converted;
			this.reconnect = reconnect;
			this.originKey = keyType;
		}

		public ConnectParam(KeyType keyType, String value) {
			this(keyType, 6091, value, false, false);
		}

		public ConnectParam(KeyType keyType, String value, boolean reconnect) {
			this(keyType, 6091, value, false, reconnect);
		}

		@Override
		public String toString() {
			if (keyType == KeyType.IP) {
				return " (originKey:" + originKey + ",connect param:("
						+ keyType.name() + "," + value + "," + port + ","
						+ reconnect + "))";
			} else {
				return " (originKey:" + originKey + ",connect param:("
						+ keyType.name() + "," + value + "," + reconnect
						+ "))";
			}
		}

	}

	/**
	 * Registered on rcClientManager in onBind, and carries the authentication outcome back to the
	 * worker thread, where the connect state is kept.
	 */
	class RcEventListener implements VideoEventListener {

		public RcEventListener(boolean asBinder) {
		}

		@Override
		public void onAuthSuccess() {
			// Runs onConnectSuccess first so connectedDevice is set before the result is sent. If
			// onDestroy has already nulled workHandler, the success is dropped.
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						onConnectSuccess();
						notifyConnectResult(connectedDevice, 0, true);
					}
				});
			}
		}

		@Override
		public void onAuthFailure() {
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						// Counts as a failed attempt with retry, so a CONNECT_CHANGE check follows
						// 1000 ms later.
						connectFailed("ondisconnected called", true);
					}
				});
			}
		}

		@Override
		public void onError(String msg) {
			Log.e(tag, "on error : " + msg);
		}
	}

	/**
	 * CONNECT_CHANGE delays the check by 1000 ms, DEVICES_CHANGE and MANUAL reset the attempt
	 * count to 0, and RESUME does neither.
	 */
	private enum CheckTrigger {
		RESUME, DEVICES_CHANGE, CONNECT_CHANGE, MANUAL
	};

	private ReconnectState reconnectStateHolder = new ReconnectState();
	/**
	 * connectToDevice uses maxAutoConnectTimes (5) for manual attempts and maxConnectTimes (10)
	 * for automatic ones.
	 */
	private int maxAutoConnectTimes = 5;
	private int maxConnectTimes = 10;
	/**
	 * Maps a network id from NetUtils to the mac of the device last connected on that network. It
	 * is loaded on the worker thread at startup and written back in onDestroy.
	 */
	private Map<String, String> deviceMacMap;
	private boolean autoConnect = true;
	private Random random = new Random();
	private RcEventListener rcEventListener = new RcEventListener(true);

	/**
	 * The first bind reads the intent extras and builds the DeviceManager and the
	 * RemoteControlManager; later binds only register any new appID.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		if (!created) {
			created = true;
			Log.i(tag, "onBind,create devicemanager");
			if (intent != null) {
				Bundle b = intent.getExtras();
				if (b != null) {
					supportBinder = b.getBoolean("support_binder");
					Log.d(tag, "intent support binder:" + supportBinder);
					if (supportBinder) { // 指定了binder则只用localbinder数据
						activeDevices = localOnlineBinders;
					}
					// Defaults to true when the extra is absent, so auto connect is on unless a
					// client turns it off.
					this.autoConnect = b.getBoolean("autoconnect", true);

					// Stored under its appID so START_CONNECT and onDestroy can reach it; a second
					// bind with the same appID replaces the stored manager.
					if (b.containsKey("appID")) {
						int appID = b.getInt("appID");
						Log.i(tag, "appID = " + appID);
						UDTOperationClientManager mUdtOperationClientManager = new UDTOperationClientManager(
								this, appID);
						udtOperationManagers.put(appID,
								mUdtOperationClientManager);
						mUdtOperationClientManager.onActivityCreate();
						mUdtOperationClientManager
								.setUdtConnectLister(new CtrlUdtListener());
					}
					extra = b.getString("extra");
					Log.i(tag, "mExtra1: " + extra);
				}
			}
			// Created after the extras are read, because DeviceListener.isReady reports
			// supportBinder to the DeviceManager.
			DeviceListener deviceListener = new DeviceListener();
			rcClient = new DeviceManager(AirkanService.this, deviceListener);
			// Only binder mode needs a binder key; otherwise binders are not requested at bind
			// time.
			if (supportBinder) {
				requestBinderKey();
			}
			// The service action is chosen by comparing the application's package name with a
			// fixed value.
			String deviceServiceAction = "com.evlerio.phone.remotecontroller"
					.equals(getApplication().getPackageName()) ? "com.evlerio.remotecontroller.phone.aidl.IRCClientService.remotecontroller"
					: "com.evlerio.remotecontroller.phone.aidl.IRCClientService.tvassistant";
			rcClient.bindServiceByAction(deviceServiceAction);
			// Wraps the same DeviceManager together with the bind extra and the package name;
			// every connect and key send in this service goes through it.
			rcClientManager = new RemoteControlManager(this.extra,
					getPackageName(), rcClient);
			rcClientManager.setVideoListener(rcEventListener);
		} else {
			Log.i(tag, "onBind,need not create devicemanager");
			if (intent != null) {
				Bundle b = intent.getExtras();
				if (b != null) {
					if (b.containsKey("appID")) {
						int appID = b.getInt("appID");
						Log.i(tag, "appID = " + appID);
						UDTOperationClientManager mUdtOperationClientManager = new UDTOperationClientManager(
								this, appID);
						udtOperationManagers.put(appID,
								mUdtOperationClientManager);
						mUdtOperationClientManager.onActivityCreate();
						mUdtOperationClientManager
								.setUdtConnectLister(new CtrlUdtListener());
					}
				}
			}
		}
		return binder;
	}

	/**
	 * Runs on a new thread. It first tries the account name with the extended service token (first
	 * argument false). If there is no account or no token, it falls back to the device id as the
	 * key (first argument true), and an exception while reading the id gives an empty string.
	 */
	private void requestBinderKey() {
		new Thread(new Runnable() {
			public void run() {
				Account account = AccountHelper.getAccount(AirkanService.this);
				if (account != null) {
					AuthToken authToken = AccountHelper.getExtServiceToken(
							AirkanService.this, "mitv_assist");
					if (authToken != null) {
						Log.i(tag, "airkan service set binder key");
						rcClient.setBinderKey(false,
								account.name == null ? "" : account.name,
								authToken.key, authToken.secret);
						// Returns here so the device-id fallback below is sent only when the
						// account path gave nothing.
						return;
					} else {
						Log.e(tag, "extend token is null");
					}
				}
				String deviceToken = null;
				try {
					deviceToken = getAccessToken();
				} catch (Exception e) {
				}

				rcClient.setBinderKey(true, deviceToken == null ? ""
						: deviceToken, null, null);
			}
		}).start();
	}

	/**
	 * Closes the UDT managers and the receiver before disconnecting the DeviceManager, then stops
	 * the worker thread and saves the network-to-device map.
	 */
	@Override
	public void onDestroy() {
		Log.i(tag, "onDestroy");
		udtClientManager.onActivityDestroy();
		unregisterReceiver(accountReceiver);
		for (Map.Entry<Integer, UDTOperationClientManager> tmpEntry : udtOperationManagers
				.entrySet()) {
			Log.i(tag, "tmpEntry.getKey()");
			tmpEntry.getValue().onActivityDestroy();
		}
		rcClient.disconnect();
		// Lets a later onBind build a new DeviceManager and RemoteControlManager.
		created = false;
		// Quitting the looper ends the worker thread. Nulling workHandler makes later callbacks
		// skip their posts, because each one checks for null.
		if (workHandler != null) {
			if (workHandler.getLooper() != null) {
				workHandler.removeCallbacksAndMessages(null);
				workHandler.getLooper().quit();
				workHandler = null;
			}
		}
		saveBinderMap();
	}

	/**
	 * The worker thread assigns workHandler on its own, some time after start. Until then
	 * sendConnectMessage and the DeviceListener callbacks treat the handler as not ready.
	 */
	@Override
	public void onCreate() {
		Log.i(tag, "onCreate");

		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				initWorkHandler();
				Looper.loop();
			}
		}).start();
		mdnsExtraData = new MdnsExtraData();
		deviceMap = new ConcurrentHashMap<String, ParcelDeviceData>();
		binderMap = new ConcurrentHashMap<String, ParcelDeviceData>();
		localOnlineBinders = new ConcurrentHashMap<String, ParcelDeviceData>();
		udtOperationManagers = new ConcurrentHashMap<Integer, UDTOperationClientManager>();
		// Connections default to the discovered-device map keyed by mac; onBind may switch
		// activeDevices to localOnlineBinders.
		activeDevices = deviceMap;
		keyType = KeyType.MAC;

		deviceChangeListeners = new ArrayList<AirkanClient.DeviceListListener>();

		localBinderListeners = new ArrayList<AirkanClient.IntCallback>();
		binderChangeListeners = new ArrayList<AirkanClient.DeviceSelectionListener>();
		connectListeners = new ArrayList<AirkanClient.DeviceUpdateCallback>();
		rcEventListeners = new ArrayList<RemoteControlManager.VideoEventListener>();
		dataUdtListeners = new ArrayList<UDTClientManagerImpl.UdtConnectListener>();
		deviceOpenListeners = new ArrayList<AirkanClient.SimpleCallback>();
		// The data channel manager reports through DataUdtListener, which also restarts the
		// channels when the connected device's link drops.
		udtClientManager = new UDTClientManager(this);
		udtClientManager.setUdtConnectLister(new DataUdtListener());
		udtClientManager.onActivityCreate();
		ctrlUdtListeners = new ArrayList<UDTClientManagerImpl.UdtConnectListener>();

		// Paired with the unregisterReceiver call in onDestroy.
		IntentFilter accountIntentFilter = new IntentFilter();
		accountIntentFilter.addAction("com.fenrerex.assistant.action.ACCOUNT_CHANGED");
		registerReceiver(accountReceiver, accountIntentFilter);
	}

	/**
	 * The device id, used as the binder key when no account token is available.
	 */
	private String getAccessToken() {
		return DeviceHelper.getDeviceId2(AirkanService.this);
	}

	@Override
	public DeviceManager getDeviceManager() {
		return rcClient;
	}

	@Override
	public RemoteControlManager getConnection() {
		return rcClientManager;
	}

	@Override
	public UDTClientManager getUdtManager() {
		return udtClientManager;
	}

	/**
	 * Returns the manager for appID, creating one on first use with the same setup as onBind: it
	 * is stored, started and given a CtrlUdtListener.
	 */
	@Override
	public UDTOperationClientManager getOperationManager(int appID) {
		Log.i(tag, "getUdtOperationClientManager appID = " + appID);
		UDTOperationClientManager mUdtOperationClientManager = null;
		if (udtOperationManagers.containsKey(appID)) {
			Log.i(tag, "appID does exist");
			mUdtOperationClientManager = udtOperationManagers.get(appID);
		} else {
			Log.i(tag, "appID does NOT exist, create new one.");
			mUdtOperationClientManager = new UDTOperationClientManager(this,
					appID);
			udtOperationManagers.put(appID, mUdtOperationClientManager);
			mUdtOperationClientManager.onActivityCreate();
			mUdtOperationClientManager
					.setUdtConnectLister(new CtrlUdtListener());
		}
		return mUdtOperationClientManager;
	}

	/**
	 * Every add method below ignores a listener already in its list, and every remove method
	 * ignores one that is absent, so a listener is called at most once for each event.
	 */
	@Override
	public void addIntListener(IntCallback onLoadLocalBinderListener) {
		if (!this.localBinderListeners.contains(onLoadLocalBinderListener)) {
			this.localBinderListeners.add(onLoadLocalBinderListener);
			Log.v(tag, "register onLoadLocalBinderListener :"
					+ onLoadLocalBinderListener);
		}
	}

	@Override
	public void removeIntListener(IntCallback onLoadLocalBinderListener) {
		if (this.localBinderListeners.contains(onLoadLocalBinderListener)) {
			this.localBinderListeners.remove(onLoadLocalBinderListener);
			Log.v(tag, "unregister onLoadLocalBinderListener :"
					+ onLoadLocalBinderListener);
		}
	}

	@Override
	public void addDeviceListener(DeviceSelectionListener onBinderChangeListener) {
		if (!this.binderChangeListeners.contains(onBinderChangeListener)) {
			this.binderChangeListeners.add(onBinderChangeListener);
			Log.v(tag, "register OnBinderChangeListener :"
					+ onBinderChangeListener);
		}
	}

	@Override
	public void removeDeviceListener(
			DeviceSelectionListener onBinderChangeListener) {
		if (this.binderChangeListeners.contains(onBinderChangeListener)) {
			this.binderChangeListeners.remove(onBinderChangeListener);
			Log.v(tag, "unregister OnBinderDeviceChangeListener :"
					+ onBinderChangeListener);
		}
	}

	@Override
	public void addConnectionListener(
			DeviceListListener onDeviceChangeListener) {
		if (!this.deviceChangeListeners.contains(onDeviceChangeListener)) {
			this.deviceChangeListeners.add(onDeviceChangeListener);
			Log.v(tag, "register OnDeviceChangeListener :"
					+ onDeviceChangeListener);
		}
	}

	@Override
	public void removeConnectionListener(
			DeviceListListener onDeviceChangeListener) {
		if (this.deviceChangeListeners.contains(onDeviceChangeListener)) {
			this.deviceChangeListeners.remove(onDeviceChangeListener);
			Log.v(tag, "unregister OnDeviceChangeListener :"
					+ onDeviceChangeListener);
		}
	}

	@Override
	public void addVideoEventListener(VideoEventListener onRCEventListener) {
		if (!this.rcEventListeners.contains(onRCEventListener)) {
			this.rcEventListeners.add(onRCEventListener);
			Log.v(tag, "register OnRCEventListener:" + onRCEventListener);
		}
	}

	@Override
	public void removeVideoEventListener(VideoEventListener onRCEventListener) {
		if (this.rcEventListeners.contains(onRCEventListener)) {
			this.rcEventListeners.remove(onRCEventListener);
			Log.v(tag, "unregister OnRCEventListener:" + onRCEventListener);
		}
	}

	@Override
	public void addUdtConnectListener(UdtConnectListener listener) {
		if (!dataUdtListeners.contains(listener)) {
			dataUdtListeners.add(listener);
		}
	}

	@Override
	public void unregisterUdtListener(UdtConnectListener listener) {
		if (dataUdtListeners.contains(listener)) {
			dataUdtListeners.remove(listener);
		}
	}

	@Override
	public void addConnectCallback(SimpleCallback onDeviceOpenListener) {
		if (!this.deviceOpenListeners.contains(onDeviceOpenListener)) {
			this.deviceOpenListeners.add(onDeviceOpenListener);
		}
	}

	@Override
	public void registerUdtListener(UdtConnectListener listener) {
		if (!ctrlUdtListeners.contains(listener)) {
			ctrlUdtListeners.add(listener);
		}
	}

	@Override
	public void removeUdtListener(UdtConnectListener listener) {
		if (ctrlUdtListeners.contains(listener)) {
			ctrlUdtListeners.remove(listener);
		}
	}

	@Override
	public void addDeviceCallback(DeviceUpdateCallback onConnectUpdateListener) {
		if (!this.connectListeners.contains(onConnectUpdateListener)) {
			this.connectListeners.add(onConnectUpdateListener);
			Log.v(tag, "register OnAirkanConnectListener:");
		}
	}

	@Override
	public void removeDeviceCallback(
			DeviceUpdateCallback onConnectUpdateListener) {
		if (this.connectListeners.contains(onConnectUpdateListener)) {
			this.connectListeners.remove(onConnectUpdateListener);
			Log.v(tag, "unregister OnAirkanConnectListener:");
		}
	}

	/**
	 * true only after authentication succeeds; a connect in progress still reports false.
	 */
	@Override
	public boolean isConnected() {
		return connectedDevice != null;
	}

	@Override
	public List<ParcelDeviceData> getAvailableDevices() {
		return new ArrayList<ParcelDeviceData>(deviceMap.values());
	}

	/**
	 * Returns null while the DeviceManager is not open, and an empty or partial list if the query
	 * throws, so callers must tell null apart from empty.
	 */
	public List<ParcelDeviceData> queryAirkanDevices() {
		Log.d(tag, "queryAirkanDevices called");
		List<ParcelDeviceData> result = null;
		if (!deviceManagerReady) {
			Log.i(tag, "device manager is not on ready");
		} else {
			result = new ArrayList<ParcelDeviceData>();
			try {
				rcClient.queryDevices(result);
				for (ParcelDeviceData item : result) {
					Log.i(tag, "airkan service, queryAirkanDevices name: "
							+ item.name);
				}
			} catch (AirkanException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Queries the DeviceManager directly each time instead of reading binderMap.
	 */
	@Override
	public List<ParcelDeviceData> getConnectedDevices() {
		Log.i(tag, "queryBinderDevices called");
		List<ParcelDeviceData> result = new ArrayList<ParcelDeviceData>();
		rcClient.queryBinders(result);
		return result;
	}

	/**
	 * Disconnects first, then on the worker thread clears the stored reconnect flag, resets the
	 * count to 0 and turns auto connect back on. It ends with a failure that requests a check, so
	 * after 1000 ms an automatic connect may choose a device again. If disconnect throws, none of
	 * the worker step runs.
	 */
	@Override
	public void refresh() {
		Log.i(tag, "disconnected");
		try {
			rcClientManager.disconnect();
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						if (reconnectStateHolder.connectParam != null) {
							reconnectStateHolder.connectParam.reconnect = false;
							reconnectStateHolder.reconnectCount = 0;
						}
						autoConnect = true;
						connectFailed("manual disconnected called", true);
					}
				});
			}
		} catch (AirkanException e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * Connects by device name; the count is reset to -1 so this request starts a fresh cycle with
	 * its own attempt limit.
	 */
	@Override
	public void setDeviceEnabled(String deviceName, boolean reconnect) {
		reconnectStateHolder.reconnectCount = -1;
		ConnectParam param = new ConnectParam(KeyType.NAME, deviceName,
				reconnect);
		sendConnectMessage(param, HandlerMessage.ARG1_FROM_ACTIVE);
	}

	/**
	 * A MAC key already matches keyType, so connectToDevice marks it converted without searching
	 * activeDevices.
	 */
	@Override
	public void setDeviceSelected(String mac, boolean reconnect) {
		reconnectStateHolder.reconnectCount = -1;
		ConnectParam param = new ConnectParam(KeyType.MAC, mac, reconnect);
		sendConnectMessage(param, HandlerMessage.ARG1_FROM_ACTIVE);
	}

	/**
	 * The IP value is converted to a mac by matching each active device's address field.
	 */
	public void connectByIp(String ip, int port, boolean reconnect) {
		reconnectStateHolder.reconnectCount = -1;
		ConnectParam param = new ConnectParam(KeyType.IP, port, ip, false,
				reconnect);
		sendConnectMessage(param, HandlerMessage.ARG1_FROM_ACTIVE);
	}

	/**
	 * Uses the same default port as ConnectParam.
	 */
	@Override
	public void setDeviceActive(String mIp, boolean mReconnect) {
		connectByIp(mIp, 6091, mReconnect);
	}

	/**
	 * Marks the cycle busy and drops any queued CONNECT_MSG, so only the newest request is
	 * handled. With no worker handler yet, it puts idle back to true so later checks are not
	 * blocked.
	 */
	private void sendConnectMessage(ConnectParam param, int argFromWho) {
		reconnectStateHolder.idle.set(false);
		if (workHandler != null) {
			Log.d(tag, "work handle is ready ,from:" + argFromWho + ","
					+ param);
			workHandler.removeMessages(HandlerMessage.CONNECT_MSG);
			Message msg = Message.obtain();
			msg.what = HandlerMessage.CONNECT_MSG;
			msg.obj = param;
			msg.arg1 = argFromWho;
			workHandler.sendMessage(msg);
		} else {
			Log.d(tag, "work handle is not ready ,from:" + argFromWho + ","
					+ param);
			reconnectStateHolder.idle.set(true);
		}
	}

	@Override
	public boolean isReady() {
		return deviceManagerReady;
	}

	private MdnsExtraData mdnsExtraData;

	/**
	 * Reads the platform id from the extra data stored in the connected device's url field. A
	 * platform id of 0 is treated as absent, so the method returns -1 then and also when nothing
	 * is connected.
	 */
	@Override
	public int getStatusCode() {
		if (connectedDevice != null) {
			String extraData = connectedDevice.url;
			mdnsExtraData.parseExtraData(extraData);
			int platformId = mdnsExtraData.getPlatformId();
			if (platformId != 0) {
				return platformId;
			}
		}
		return -1;
	}

	@Override
	public String getDeviceName() {
		// Returns the connected device's mac, not its name field.
		return connectedDevice != null ? connectedDevice.mac : null;
	}

	@Override
	public String getDeviceExtra() {
		return CryptoUtil.md5(getDeviceName());
	}

	@Override
	public int getOperatorCode() {
		return localBinderState;
	}

	@Override
	public ParcelDeviceData getSelectedDevice() {
		return connectedDevice;
	}

	/**
	 * Does nothing unless connected; KeyEvent(action, keycode) carries only the action and the key
	 * code.
	 */
	@Override
	public void sendPointer(int action, int keycode) {
		if (connectedDevice != null) {
			try {
				KeyEvent event = new KeyEvent(action, keycode);
				Log.i(tag, "send key to remote tv,action: " + action
						+ ",keycode :" + keycode);
				rcClientManager.sendKey(event, "");
			} catch (AirkanException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards to rcClientManager without checking for a connection; AirkanException is only
	 * printed.
	 */
	@Override
	public void sendCommand(String command, long flags, int source,
			int resultCode, String data) {
		try {
			rcClientManager.play(command, flags, source, resultCode, data);
		} catch (AirkanException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The local and online fields use 1 for true.
	 */
	private String describeDevice(ParcelDeviceData data) {
		return " (name:" + data.name + ",ip:" + data.address + ",mac:"
				+ data.mac + ",islocal:" + (data.local == 1) + ",online:"
				+ (data.online == 1) + ") ";
	}

	/**
	 * DeviceManager callbacks. List and binder changes are moved to the worker thread, where the
	 * maps and connect state are changed, and UI-facing fan-out goes to mainHandler.
	 */
	class DeviceListener implements DeviceManager.DeviceListener {

		/**
		 * Limits invalid-token recovery to three retries for this listener's lifetime; a fourth
		 * error code 18 is only logged and forwarded.
		 */
		private int retryCount = 3;

		@Override
		public void onDeviceAddedToList(final ParcelDeviceData data) {
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						// getDeviceKey gives "" for null data and the field value otherwise, so
						// this drops devices whose key field is null.
						if (data != null && getDeviceKey(data, keyType) != null) {
							Log.i(tag, "device added :" + describeDevice(data));
							deviceMap.put(getDeviceKey(data, keyType), data);
							// In binder mode, changes to the plain device list do not start auto
							// connect; updateBinder starts the checks instead.
							if (!supportBinder) {
								requestCheck(CheckTrigger.DEVICES_CHANGE);
							}
							autoAddBinderIfNeeded();
							// Removing before posting merges a burst of changes, so listeners get
							// one snapshot per queued run.
							mainHandler.removeCallbacks(notifyDeviceTask);
							mainHandler.postDelayed(notifyDeviceTask, 0);
						}
					}
				});
			}
		}

		@Override
		public void onDeviceRemovedFromList(final ParcelDeviceData data) {
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						if (data != null && getDeviceKey(data, keyType) != null) {
							Log.i(tag, "device removed:" + describeDevice(data));
							deviceMap.remove(getDeviceKey(data, keyType));
							if (!supportBinder) {
								requestCheck(CheckTrigger.DEVICES_CHANGE);
							}
							mainHandler.removeCallbacks(notifyDeviceTask);
							mainHandler.postDelayed(notifyDeviceTask, 0);
						}
					}
				});
			}

		}

		@Override
		public void onWolDeviceAdded(ParcelDeviceData data) {

		}

		@Override
		public void onWolDeviceRemoved(ParcelDeviceData data) {

		}

		/**
		 * Sets ready before posting the query, so queryAirkanDevices on the worker thread returns
		 * a list instead of null.
		 */
		@Override
		public void onOpened() {
			Log.d(tag, "device opened");
			deviceManagerReady = true;
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (deviceOpenListeners != null) {
							for (Iterator iterator = deviceOpenListeners
									.iterator(); iterator.hasNext();) {
								SimpleCallback object = (SimpleCallback) iterator
										.next();
								object.onEvent();
							}
						}
					}
				});
			}
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						List<ParcelDeviceData> devices = queryAirkanDevices();
						for (ParcelDeviceData device : devices) {
							if (device != null
									&& getDeviceKey(device, keyType) != null) {
								Log.i(tag,
										"device added :" + describeDevice(device));
								deviceMap.put(getDeviceKey(device, keyType),
										device);
							}
						}
						// Runs after deviceMap is filled, so a pending binder can be chosen from
						// the full list.
						autoAddBinderIfNeeded();
						if (!supportBinder) {
							requestCheck(CheckTrigger.DEVICES_CHANGE);
						}
						mainHandler.removeCallbacks(notifyDeviceTask);
						mainHandler.postDelayed(notifyDeviceTask, 0);
					}
				});
			}

			// Runs on the callback thread before the query task. It takes idle and queues its
			// check behind the query, so the check inside the task is dropped, and the queued
			// check later sees the filled deviceMap.
			requestCheck(CheckTrigger.DEVICES_CHANGE);
		}

		@Override
		public void onBinderChanged(final ParcelDeviceData data) {
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						updateBinder(data, false); // a binder added, online or offline: kept by its state
					}
				});
			}
		}

		/**
		 * Tells the DeviceManager whether binder mode was asked for in the first bind's extras.
		 */
		@Override
		public boolean isReady() {
			return supportBinder;
		}

		@Override
		public void onDeviceUpdated(final ParcelDeviceData data) {
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						updateBinder(data, true); // a binder removed (BinderManager.removeBinder, cloud merge)
					}
				});
			}
		}

		/**
		 * Turns the error code into a message and passes it to every video event listener on the
		 * calling thread, not on the main thread. Code 18 also starts a token refresh while
		 * retries remain.
		 */
		@Override
		public void onMessageReceived(String event, String detail, int error) {
			String errorMsg = null;
			switch (error) {
			case -1:
				errorMsg = "null bssid";
				break;
			case -2:
				errorMsg = "empty bssid";
				break;
			case -3:
				errorMsg = "empty ssid";
				break;
			case 18:
				errorMsg = "token is invalid, mRetrySetbindKeyTimes: "
						+ retryCount;
				if (retryCount > 0) {
					retryBinderKey();
					retryCount -= 1;
				}
				break;
			default:
				errorMsg = "get error code: " + error;
			}
			Log.e(tag, "onError ,  message: " + errorMsg);

			for (Iterator iterator = rcEventListeners.iterator(); iterator
					.hasNext();) {
				VideoEventListener object = (VideoEventListener) iterator
						.next();
				object.onError(errorMsg);
			}

		}

		/**
		 * Clears the cached service token and then asks for the binder key again, so the lookup
		 * fetches a new token. If no token is cached, nothing happens.
		 */
		private void retryBinderKey() {
			new Thread(new Runnable() {
				public void run() {
					String localToken = AccountHelper.getServiceToken(
							AirkanService.this, "mitv_assist");
					if (localToken != null) {
						Log.i(tag, "invalid toekn");
						AccountHelper.invalidateServiceToken(
								AirkanService.this, localToken);
						requestBinderKey();
					}
				}
			}).start();
		}

		/**
		 * Stores the state for getOperatorCode, notifies the IntCallbacks on the main thread and
		 * rebuilds the binder maps on the worker thread. State 0 allows one automatic binder add;
		 * any other state blocks it.
		 */
		@Override
		public void onStatusChanged2(final int state) {
			Log.i(tag, "onLoadLocalBinderDone: " + state);
			localBinderState = state;
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (localBinderListeners != null) {
							for (Iterator iterator = localBinderListeners
									.iterator(); iterator.hasNext();) {
								IntCallback object = (IntCallback) iterator
										.next();
								object.onCode(state);
							}
						}
					}
				});
			}
			if (workHandler != null) {
				workHandler.post(new Runnable() {

					@Override
					public void run() {
						reloadBinders();
					}
				});
			}
			if (state == 0) {
				binderPending = false;
			} else {
				binderPending = true;
			}
			// Runs on the callback thread right after binderPending changes, not through the
			// worker queue.
			autoAddBinderIfNeeded();
		}

		/**
		 * Gives the device to every selection listener on the main thread. When the mac matches
		 * the connected device, it copies the alias onto connectedDevice so later readers see the
		 * new alias.
		 */
		@Override
		public void onDeviceOffline(final ParcelDeviceData device) {
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						int N = binderChangeListeners.size();
						for (int i = 0; i < N; i++) {
							DeviceSelectionListener listener = binderChangeListeners
									.get(i);
							if (listener != null) {
								listener.onDeviceSelected(device);
							}
						}

						if (device != null
								&& connectedDevice != null
								&& device.mac != null
								&& device.mac.equals(connectedDevice.mac)) {
							connectedDevice.alias = device.alias;
							Log.i(tag, "update current connect data alias");
						}
					}
				});
			}
		}

	}

	/**
	 * Allows a reconnect only for a stored value that is non-empty, still present in activeDevices
	 * if it was converted, flagged for reconnect, and with nothing connected yet.
	 */
	private boolean shouldReconnect() {
		boolean result = false;
		if (reconnectStateHolder.connectParam != null
				&& !TextUtils.isEmpty(reconnectStateHolder.connectParam.value)) {
			if (reconnectStateHolder.connectParam.converted
					&& !activeDevices
							.containsKey(reconnectStateHolder.connectParam.value)) {
				Log.d(tag, "not find device,not send reconnect msg");
			} else if (!reconnectStateHolder.connectParam.reconnect) {
				Log.d(tag, "reconnect flag is false,not send reconnect msg");
			} else if (isConnected()) {
				Log.d(tag, "has connected,need not reconnect");
			} else {
				result = true;
			}

		} else {
			Log.d(tag, "mReconnectDeviceName is null,not send reconnect msg");
		}
		return result;
	}

	/**
	 * Requires auto connect to be on, no current connection, at least one active device and a
	 * ready worker handler.
	 */
	private boolean shouldAutoConnect() {
		boolean result = false;
		if (!autoConnect) {
			Log.d(tag, "autoReconnect flag is false,need not auto connect");
		} else if (isConnected()) {
			Log.d(tag, "has connected,need not auto connect");
		} else if (activeDevices.values() == null
				|| activeDevices.values().size() <= 0) {
			Log.d(tag, "no devices,need not auto connect");
		} else {
			if (workHandler == null) {
				Log.d(tag, "work handle is null,need not auto connect");
			} else {
				Log.d(tag, "check auto result ,need auto connected");
				result = true;
			}

		}
		return result;
	}

	private void requestCheck(CheckTrigger trigger) {
		requestCheckWithDevice(trigger, null);
	}

	/**
	 * Example: a CONNECT_CHANGE check waits 1000 ms and keeps the count. A DEVICES_CHANGE check
	 * runs at once and sets the count to 0, so the next connectToDevice runs with count 1.
	 */
	private void requestCheckWithDevice(CheckTrigger trigger,
			ParcelDeviceData device) {
		int delay = 0;
		if (trigger == CheckTrigger.CONNECT_CHANGE) {
			delay = 1000;
		} else if (trigger == CheckTrigger.DEVICES_CHANGE
				|| trigger == CheckTrigger.MANUAL) {
			reconnectStateHolder.reconnectCount = 0;
		}
		postCheckConnect(trigger, device, delay);
	}

	/**
	 * Takes idle before queuing, so overlapping triggers collapse into one check. The queued
	 * runnable must set idle back on each path that does not send a connect message.
	 */
	private void postCheckConnect(final CheckTrigger trigger,
			final ParcelDeviceData data, int delaytime) {
		if (!reconnectStateHolder.idle.get()) {
			Log.d(tag, "quit check connect for connect progress is not over,trigger:"
					+ trigger.name());
			return;
		} else {
			Log.d(tag, "check trigger:" + trigger.name()
					+ ",send check message for delaytime:" + delaytime);
			reconnectStateHolder.idle.set(false);
			if (workHandler != null) {
				workHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						Log.d(tag, "start check connect in handle runable");
						// The automatic path sets idle back just before sendConnectMessage, which
						// takes it again for the CONNECT_MSG.
						if (autoConnect && shouldAutoConnect()) {
							reconnectStateHolder.idle.set(true);
							ParcelDeviceData data1 = data;
							if (data1 == null) {
								// With no device supplied, the preferred device for the current
								// network is used, otherwise a random one.
								data1 = getDesiredDevice();
							}
							if (data1 != null) {
								sendConnectMessage(new ConnectParam(keyType,
										getDeviceKey(data1, keyType)),
										HandlerMessage.ARG1_FROM_AUTO);
							} else {
								reconnectStateHolder.idle.set(true);
								Log.d(tag, "get desired data is null");
							}
						} else if (!autoConnect && shouldReconnect()) {
							sendConnectMessage(reconnectStateHolder.connectParam,
									HandlerMessage.ARG1_FROM_ACTIVE);
						} else {
							reconnectStateHolder.idle.set(true);
						}
					}
				}, delaytime);
			} else {
				Log.d(tag, "work handle is not ready in checkconnect,quit");
			}
		}
	}

	/**
	 * Prefers the active device whose mac is stored for the current network id; otherwise it picks
	 * one at random. Example: with 3 devices and no stored mac, nextInt(3) picks index 0, 1 or 2.
	 */
	private ParcelDeviceData getDesiredDevice() {
		ArrayList<ParcelDeviceData> mutableList = new ArrayList<ParcelDeviceData>(
				this.activeDevices.values());
		ParcelDeviceData randomData = null;
		int size = mutableList.size();
		if (size > 0) {
			String newKey = NetUtils.getNetworkId(AirkanService.this);
			String desire = deviceMacMap.get(newKey);
			boolean getDesire = false;
			if (!TextUtils.isEmpty(desire)) {
				for (Iterator iterator2 = mutableList.iterator(); iterator2
						.hasNext();) {
					ParcelDeviceData object2 = (ParcelDeviceData) iterator2
							.next();
					if (object2 != null && desire.equals(object2.mac)) {
						Log.d(tag, "get desired device,return");
						getDesire = true;
						randomData = object2;
						break;
					}

				}
			}
			if (!getDesire) {
				int randomNum = random.nextInt(size);
				randomData = mutableList.get(randomNum);
			}

		} else {
			Log.i(tag, "no devices, quit random auto connect");
		}
		return randomData;
	}

	/**
	 * Runs on the worker thread for every CONNECT_MSG. It counts the attempt, converts the value
	 * to keyType form, decides whether the current connection can stay or must be replaced, then
	 * starts authentication. Every early exit either restores idle or goes through connectFailed.
	 */
	private void connectToDevice(ConnectParam param, boolean auto) {
		reconnectStateHolder.idle.set(false);
		reconnectStateHolder.reconnectCount += 1;
		if (param == null) {
			Log.i(tag, "connect param is null,do nothing");
			connectFailed("connect param is null,do nothing",false);
		} else {
			reconnectStateHolder.connectParam = param;
			reconnectStateHolder.autoFlag = auto;
			// A reconnecting request turns off auto connect, which also stops later checks from
			// choosing a random device over it.
			if (param.reconnect) {
				setDiscoveryEnabled(false);
			}
			// Example for a manual request that starts at -1: attempts run with counts 0 to 4, and
			// the sixth call reaches 5 ≥ 5, fails without a check and resets to -1.
			int maxConnect = auto ? maxConnectTimes : maxAutoConnectTimes;
			if (reconnectStateHolder.reconnectCount >= maxConnect) {
				connectFailed(
						"exceed max for connect time: " + maxConnect, false);
				reconnectStateHolder.reconnectCount = -1;
			} else {
				// For a param of another key kind, this searches activeDevices for a device whose
				// key of that kind equals the value, and swaps in that device's keyType key. A
				// NAME param whose value equals a device's name gets that device's mac.
				if (!param.converted && param.keyType != keyType) {
					for (Iterator iterator = activeDevices.values().iterator(); iterator
							.hasNext();) {
						ParcelDeviceData itemData = (ParcelDeviceData) iterator
								.next();
						if (itemData == null) {
							Log.d(tag, "compare data is null");
							continue;
						}
						String newKey = getDeviceKey(itemData, param.keyType);
						Log.d(tag, "compare (" + param.value + "," + newKey
								+ ")");
						if (newKey != null && newKey.equals(param.value)) {
							String oldParam = param.toString();
							param.value = getDeviceKey(itemData, keyType);
							param.converted = true;
							Log.d(tag, "find key for :" + oldParam
									+ ",convert to " + param);
							break;
						}
					}
				} else {
					// Same key kind: assumed usable as is, without checking that activeDevices
					// holds it.
					param.converted = true;
					Log.d(tag, "match keytype ,need not convert for " + param);
				}
				if (!param.converted) {
					if (isConnected()) {
						// An automatic check never replaces a live connection; it re-reports
						// success for the current device and ends the cycle.
						if (auto) {
							Log.d(tag, "not find device for " + param
									+ ",but auto ==true ,and current is connecting,notify and quit");
							notifyConnectResult(
									reconnectStateHolder.getConnectedData(),
									0, true);
							reconnectStateHolder.idle.set(true);
							reconnectStateHolder.reconnectCount = -1;
						} else {
							// Manual requests for an unknown device disconnect the current one
							// first; refresh also queues its own failure and check on the worker
							// thread.
							refresh();
							if (param.reconnect) {
								connectFailed(
										"not find device for "
												+ param
												+ ",disconnect current connectting and reconnect",
										false);
							} else {
								reconnectStateHolder.reconnectCount = -1;
								reconnectStateHolder.connectParam = null;
								connectFailed(
										"not find device for "
												+ param
												+ ",disconnect current connectting and quit",
										false);

							}
						}
					} else {
						// With no connection, automatic and reconnecting requests retry through a
						// check, while a plain manual request gives up.
						if (auto) {
							connectFailed(
									"not find device for " + param
											+ ",auto connect another", true);
						} else {
							if (param.reconnect) {
								connectFailed(
										"not find device for " + param
												+ ",reconnect", true);
							} else {
								reconnectStateHolder.reconnectCount = -1;
								connectFailed("not find device for " + param
										+ ",quit",false);
							}
						}
					}
				} else {
					if (isConnected()) {
						String currentKey = getDeviceKey(connectedDevice,
								keyType);
						Log.d(tag, "param valid,curconnect and toconnect ("
								+ currentKey + "," + param.value + ") ");
						// Keeps the connection when the check is automatic or the requested key
						// equals the connected device's key, and reports success without
						// reconnecting.
						if (auto || (currentKey != null && currentKey.equals(param.value))) {
							Log.d(tag, " current connect valid for :" + param
									+ " notify and quit");
							reconnectStateHolder.idle.set(true);
							reconnectStateHolder.reconnectCount = -1;
							notifyConnectResult(
									reconnectStateHolder.getConnectedData(),
									0, true);
							return;
						}
					}
					Log.d(tag, "current connect param valid ,start to connect for :"
							+ param);
					try {
						// connectFailed with a check here means a request made before onOpened is
						// retried 1000 ms later.
						if (!deviceManagerReady) {
							connectFailed("device manager not ready,quit connect", true);
						} else {
							if (param.value == null) {
								connectFailed("device param is null",false);
							} else {
								// Can be null when a same-kind value is not in activeDevices;
								// getDeviceKey then gives "" to the connect call.
								final ParcelDeviceData device = activeDevices
										.get(param.value);
								// Tells connect listeners which device is being tried before the
								// call starts; the final result comes later through
								// notifyConnectResult.
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										Log.d(tag, "AirkanConnectListener start, count:"
												+ connectListeners.size());
										for (Iterator iterator = connectListeners
												.iterator(); iterator.hasNext();) {
											DeviceUpdateCallback object = (DeviceUpdateCallback) iterator
													.next();
											object.onDeviceUpdate(device);
										}
									}
								});
								// Branches on the caller's key kind: NAME connects by the device
								// name, while MAC and IP authenticate with the device address and
								// the param port.
								switch (param.keyType) {
								case NAME:
									String name = getDeviceKey(device, KeyType.NAME);
									rcClientManager.connectAndAuthenticate(name);
									break;
								default:
									rcClientManager.authenticateWithCode(
											getDeviceKey(device, KeyType.IP),
											param.port);
									break;
								}
							}
						}
					} catch (AirkanException e) {
						// A thrown connect error counts as a failed attempt and schedules a
						// CONNECT_CHANGE check.
						connectFailed(e.getMessage(), true);
						e.printStackTrace();
					}
				}
			}

		}

	}

	/**
	 * getConnectedDevices always returns a list, so both binder maps are always cleared and
	 * rebuilt from the DeviceManager's current binders.
	 */
	private void reloadBinders() {
		List<ParcelDeviceData> deviceList = getConnectedDevices();
		if (deviceList != null) {
			binderMap.clear();
			localOnlineBinders.clear();
			for (ParcelDeviceData deviceData : deviceList) {
				updateBinder(deviceData, false);
			}
		}
	}

	/**
	 * With remove false it adds or refreshes the binder, keeping localOnlineBinders to binders
	 * that are both local and online. With remove true it drops the binder from both maps. Each
	 * change queues one binder-list notification.
	 */
	private void updateBinder(ParcelDeviceData data, boolean remove) {
		if (data != null && getDeviceKey(data, keyType) != null) {
			if (remove) {
				binderMap.remove(data.mac);
				if (localOnlineBinders.containsKey(getDeviceKey(data, keyType))) {
					if (data.local == 1) {
						Log.d(tag, "remove local binder:"
								+ describeDevice(data));
					} else {
						Log.d(tag, "remove nonlocal binder:"
								+ describeDevice(data)
								+ ",but in onlinelocal list");
					}
					localOnlineBinders.remove(getDeviceKey(data, keyType));
				} else {
					Log.d(tag, "remove nonlocal binder: "
							+ describeDevice(data));
				}
			} else {
				binderMap.put(data.mac, data);
				if (data.local == 1) {
					if (data.online == 1) {
						Log.i(tag, "add local&online_binder "
								+ describeDevice(data));
						localOnlineBinders.put(getDeviceKey(data, keyType),
								data);
						// Drops any queued DEVICES_MSG. A preferred binder starts a check with
						// that binder at once; others wait 300 ms, so several binders that arrive
						// close together share one check.
						workHandler.removeMessages(HandlerMessage.DEVICES_MSG);
						if (isDesiredDevice(data)) {
							Log.i(tag, "is desired device");
							requestCheckWithDevice(CheckTrigger.DEVICES_CHANGE,
									data);
						} else {
							workHandler.sendEmptyMessageDelayed(
									HandlerMessage.DEVICES_MSG, 300L);
						}
					} else {
						if (localOnlineBinders.containsKey(getDeviceKey(data,
								keyType))) {
							localOnlineBinders.remove(getDeviceKey(data,
									keyType));
							Log.d(tag, "add local&offline_binder "
									+ describeDevice(data)
									+ ",and remove from local&online map");
						} else {
							Log.d(tag, "add local&offline_binder "
									+ describeDevice(data));
						}
					}
				} else {
					Log.i(tag, "add non_local binder " + describeDevice(data));
				}
			}
			// 有可能binder数据的时候activeDevices存储的都是binder
			mainHandler.removeCallbacks(notifyBinderTask);
			// A zero-delay post after removal sends listeners one binderMap snapshot per burst.
			mainHandler.postDelayed(notifyBinderTask, 0);
		}

	}

	/**
	 * true when there is no stored preference, when the current network has none, or when the
	 * device mac equals the stored one; false only for null data or a different stored mac.
	 */
	private boolean isDesiredDevice(ParcelDeviceData data) {
		boolean result = false;
		if (data == null) {
			return result;
		}
		if (deviceMacMap == null || deviceMacMap.size() == 0) {
			result = true;
		} else {
			String currentDeviceMac = NetUtils.getNetworkId(AirkanService.this);
			String desire = deviceMacMap.get(currentDeviceMac);
			if (TextUtils.isEmpty(desire)) {
				result = true;
			} else {
				if (desire.equals(data.mac)) {
					result = true;
					Log.d(tag, "find desire mac");
				}
			}
		}
		return result;
	}

	// 工作线程的Handler，处理连接和自动连接检查
	private void initWorkHandler() {
		// Built after Looper.prepare on the worker thread, so the no-argument Handler runs its
		// messages there.
		workHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HandlerMessage.DEVICES_MSG:
					requestCheck(CheckTrigger.DEVICES_CHANGE);
					break;
				case HandlerMessage.CONNECT_MSG:
					// arg1 tells automatic attempts apart from client requests, which changes the
					// attempt limit and the handling of a live connection in connectToDevice.
					boolean fromAuto = msg.arg1 == HandlerMessage.ARG1_FROM_AUTO;
					connectToDevice((ConnectParam) msg.obj, fromAuto);
					break;
				default:
					break;
				}
			}
		};
		// The first worker task, so the network-to-device map is loaded before any connect check
		// posted later runs.
		workHandler.post(new Runnable() {

			@Override
			public void run() {
				loadBinderMap();
			}
		});
	}

	private void loadBinderMap() {
		// Replaces the map object itself, so any reference taken earlier would no longer see
		// updates.
		deviceMacMap = AirkanPrefs.loadAirkanPrefs(this);
	}

	private void saveBinderMap() {
		AirkanPrefs.saveAirkanPrefs(this, deviceMacMap);
	}

	/**
	 * Runs on the main thread and gives each listener the same copy of deviceMap, so later map
	 * changes do not affect a delivered list.
	 */
	private Runnable notifyDeviceTask = new Runnable() {
		@Override
		public void run() {
			List<ParcelDeviceData> tempData;
			if (deviceMap.values() != null && deviceMap.size() > 0) {
				tempData = new ArrayList<ParcelDeviceData>(deviceMap.values());
			} else {
				tempData = new ArrayList<ParcelDeviceData>();
			}
			Log.v(tag, "notify device change ,listeners count :"
					+ deviceChangeListeners.size());
			for (int i = 0; i < deviceChangeListeners.size(); i++) {
				DeviceListListener listener = deviceChangeListeners.get(i);
				if (listener != null) {
					listener.onDeviceListChanged(tempData);
				}
			}
		}
	};

	/**
	 * Same pattern as notifyDeviceTask, but for binderMap and onDeviceListUpdated.
	 */
	private Runnable notifyBinderTask = new Runnable() {
		@Override
		public void run() {
			List<ParcelDeviceData> tempData;
			if (binderMap.values() != null && binderMap.size() > 0) {
				tempData = new ArrayList<ParcelDeviceData>(binderMap.values());
			} else {
				tempData = new ArrayList<ParcelDeviceData>();
			}
			Log.v(tag, "notify binder change ,listeners count :"
					+ binderChangeListeners.size());
			for (int i = 0; i < binderChangeListeners.size(); i++) {
				DeviceSelectionListener binderListener = binderChangeListeners
						.get(i);
				if (binderListener != null) {
					binderListener.onDeviceListUpdated(tempData);
				}
			}
		}
	};

	/**
	 * addBinder returning zero or more counts as success; binderPending then goes back to true, so
	 * at most one device is added until onStatusChanged2 reports state 0 again. The order follows
	 * deviceMap's iteration, which ConcurrentHashMap does not define.
	 */
	private void autoAddBinderIfNeeded() {
		// 将设备列表中第一个能添加成功的设备设为binder
		if (!binderPending && deviceMap.size() > 0) {
			for (Iterator<ParcelDeviceData> iterator = deviceMap.values()
					.iterator(); iterator.hasNext();) {
				ParcelDeviceData parcelDeviceData = iterator.next();
				if (parcelDeviceData != null && parcelDeviceData.mac != null) {
					if (rcClient.addBinder(parcelDeviceData.mac) >= 0) {
						binderPending = true;
						Log.i(tag,
								"auto add binder:"
										+ describeDevice(parcelDeviceData));
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns "" for null data, otherwise the raw field, which can be null; callers treat null as
	 * "no key".
	 */
	private String getDeviceKey(ParcelDeviceData data, KeyType keyType) {
		String result = "";
		if (data == null) {
			return result;
		}
		switch (keyType) {
		case NAME:
			result = data.name;
			break;
		case MAC:
			result = data.mac;
			break;

		case IP:
			result = data.address;
			break;
		}
		return result;
	}

	private enum KeyType {
		NAME, MAC, IP
	}

	/**
	 * Rebuilds deviceMap from a new query. When the query returns null because the manager is not
	 * open, the map is left empty and no notification is sent.
	 */
	private Runnable queryDevicesTask = new Runnable() {
		@Override
		public void run() {
			List<ParcelDeviceData> deviecs = queryAirkanDevices();
			deviceMap.clear();
			if (deviecs != null) {
				for (int i = 0; i < deviecs.size(); i++) {
					ParcelDeviceData item = deviecs.get(i);
					if (item == null || getDeviceKey(item, keyType) == null) {
						Log.d(tag, "add device failed,data == null:"
								+ (item == null));
						continue;
					}
					deviceMap.put(getDeviceKey(item, keyType), item);
					Log.d(tag,
							"add device :" + getDeviceKey(item, keyType));
				}
				mainHandler.removeCallbacks(notifyDeviceTask);
				mainHandler.post(notifyDeviceTask);
			}

		}
	};

	// 消息码：workHandler 用 DEVICES_MSG/CONNECT_MSG，mainHandler 用 RELEASE/START_CONNECT
	private class HandlerMessage {
		/**
		 * CONNECT_MSG and START_CONNECT share the value 1, but they go to different handlers, so
		 * they never meet in one switch.
		 */
		static final int DEVICES_MSG = 2;
		static final int CONNECT_MSG = 1;
		static final int RELEASE = 0;
		static final int START_CONNECT = 1;
		static final int ARG1_FROM_AUTO = 1;
		static final int ARG1_FROM_ACTIVE = 2;
	}

	/**
	 * Turning auto connect on clears the stored reconnect flag and starts a MANUAL check; turning
	 * it off only stops later automatic choices.
	 */
	@Override
	public void setDiscoveryEnabled(boolean flag) {
		Log.i(tag, "setAutoConnect(" + flag + ") called");
		autoConnect = flag;
		if (autoConnect && reconnectStateHolder.connectParam != null) {
			reconnectStateHolder.connectParam.reconnect = false;
			requestCheck(CheckTrigger.MANUAL);
		}
	}

	/**
	 * Runs on the worker thread after authentication. It resolves connectedDevice, ends the cycle,
	 * records the device as preferred for the current network, saves it and, for one host package,
	 * sends a broadcast. It then schedules the UDT channel setup.
	 */
	private void onConnectSuccess() {
		connectedDevice = reconnectStateHolder.getConnectedData();
		reconnectStateHolder.reconnectCount = -1;
		reconnectStateHolder.idle.set(true);
		if (connectedDevice != null) {
			saveDesiredMac(connectedDevice.mac, NetUtils.getNetworkId(AirkanService.this));
			deviceMacMap.put(NetUtils.getNetworkId(AirkanService.this), connectedDevice.mac);
			AirkanPrefs.saveLastDesire(this, this.connectedDevice);
			if (getPackageName().equalsIgnoreCase(
					"com.xiaomi.mitv.phone.tvassistant")) {
				AirkanPrefs.sendOttBroadcast(this, connectedDevice);
			}
		} else {
			Log.d(tag, "connectSuccess,mConnectedDeviceData == null:"
					+ (connectedDevice == null));
		}
		Log.d(tag, "connectSuccess,mConnectedDeviceData == null:"
				+ (connectedDevice == null));
		release();
	}

	/**
	 * Code 0 means success. needNotify decides whether video event listeners get onAuthSuccess or
	 * onAuthFailure, and connect listeners always get the status. The count and autoFlag are read
	 * when the main-thread runnable runs, not when it is posted.
	 */
	private void notifyConnectResult(final ParcelDeviceData data,
			final int code, final boolean needNotify) {
		Log.d(tag, "notifyAirkanConnectResult called,data:" + data + ",code:"
				+ code + ",need notify:" + needNotify + ",reconnect count:"
				+ reconnectStateHolder.reconnectCount);
		// 发送监听
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					if (needNotify) {
						if (code == 0) {
							for (Iterator iterator = rcEventListeners
									.iterator(); iterator.hasNext();) {
								VideoEventListener object = (VideoEventListener) iterator
										.next();
								object.onAuthSuccess();
							}
						} else {
							for (Iterator iterator = rcEventListeners
									.iterator(); iterator.hasNext();) {
								VideoEventListener object = (VideoEventListener) iterator
										.next();
								object.onAuthFailure();
							}
						}
					}
					Log.d(tag, "AirkanConnectListener end,count:"
							+ connectListeners.size());
					for (Iterator iterator = connectListeners.iterator(); iterator
							.hasNext();) {
						DeviceUpdateCallback object = (DeviceUpdateCallback) iterator
								.next();
						object.onDeviceStatusChanged(data, code,
								reconnectStateHolder.reconnectCount,
								reconnectStateHolder.autoFlag);
					}
				}
			});
		}
	}

	/**
	 * Sends the authentication callback only when the failed attempt had count 0. Example: a
	 * manual request from -1 fails on its first attempt, so listeners hear it; the retries after
	 * it, at counts 1 to 4, report status only.
	 */
	private void notifyConnectResultDefault(ParcelDeviceData data, int code) {
		notifyConnectResult(data, code, reconnectStateHolder.reconnectCount == 0);
	}

	/**
	 * Clears connectedDevice and sets idle back before notifying. The reported device comes from
	 * the stored param, so listeners still learn which device failed.
	 */
	private void connectFailed(String reason, boolean reconnect) {
		Log.i(tag, "connectFailed called,reason:" + reason
				+ ",reconnectcount:" + reconnectStateHolder.reconnectCount
				+ ",need check:" + reconnect);
		connectedDevice = null;
		reconnectStateHolder.idle.set(true);
		notifyConnectResultDefault(reconnectStateHolder.getConnectedData(), 1);
		if (reconnect) {
			requestCheck(CheckTrigger.CONNECT_CHANGE);
		}
	}

	/**
	 * Skips the update when either the mac or the network id is empty.
	 */
	private void saveDesiredMac(String desiredMac, String network) {
		if (!(TextUtils.isEmpty(desiredMac) || TextUtils.isEmpty(network))) {
			deviceMacMap.put(network, desiredMac);
		}
	}

	/**
	 * Schedules UDT channel setup for the connected device after 500 ms; a new call within that
	 * time replaces the pending one.
	 */
	@Override
	public void release() {
		mainHandler.removeMessages(HandlerMessage.RELEASE);
		Message msg = Message.obtain();
		msg.what = HandlerMessage.RELEASE;
		msg.obj = connectedDevice;
		mainHandler.sendMessageDelayed(msg, 500);
	}

	/**
	 * Same delay and merging as release, but opens channels for every per-app operation manager.
	 */
	@Override
	public void start2() {
		mainHandler.removeMessages(HandlerMessage.START_CONNECT);
		Message msg = Message.obtain();
		msg.what = HandlerMessage.START_CONNECT;
		msg.obj = connectedDevice;
		mainHandler.sendMessageDelayed(msg, 500);

	}

	/**
	 * Created during field setup with no Looper argument, so it runs on the thread that builds the
	 * service, which for an Android service is the main thread.
	 */
	private Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HandlerMessage.RELEASE:
				// Keeps the first channel whose id equals the connected address converted to an
				// int, and removes the non-matching channels it meets before that one. Channels
				// after the match are not checked.
				if (connectedDevice != null) {
					boolean isCtrlUdtOK = false;
					Iterator<UdtConnection> itr = udtClientManager
							.getConnectCtrlUdtClients().iterator();
					while (itr.hasNext()) {
						UdtConnection tmpItem = itr.next();
						if (tmpItem == null) {
							continue;
						}
						if (tmpItem.getChannelId() == TypeConverter
								.ipToInt(connectedDevice.address)) {
							isCtrlUdtOK = true;
							break;
						} else {
							Log.i(tag, "remove udt ctrl connect ip: "
									+ tmpItem.getChannelId());
							udtClientManager.removeConnections(tmpItem, true);
						}
					}
					boolean isDataUdtOK = false;
					itr = udtClientManager.getConnectDataUdtClients()
							.iterator();
					while (itr.hasNext()) {
						UdtConnection tmpItem = itr.next();
						if (tmpItem == null) {
							continue;
						}
						if (tmpItem.getChannelId() == TypeConverter
								.ipToInt(connectedDevice.address)) {
							isDataUdtOK = true;
							break;
						} else {
							Log.i(tag, "remove udt data connect ip: "
									+ tmpItem.getChannelId());
							udtClientManager.removeConnections(tmpItem, false);
						}
					}
					// Creates only what is missing: both channels, just the control one, or just
					// the data one; nothing when both match.
					if (!isCtrlUdtOK && !isDataUdtOK) {
						Log.i(tag, "both udt ctrl and data udt are not connected  for:"
								+ connectedDevice.name);
						// 两个通道都没有，同时连接
						udtClientManager.createConnections(connectedDevice.address);
					} else if (!isCtrlUdtOK) {
						udtClientManager.createCtrlConnections(connectedDevice.address);
						Log.i(tag, "udt ctrl connect for "
								+ connectedDevice.name);
					} else if (!isDataUdtOK) {
						udtClientManager.createDataConnections(connectedDevice.address);
						Log.i(tag, "udt data connect for "
								+ connectedDevice.name);
					}
				} else {
					Log.i(tag, "connectUDT failed,data is null");
				}
				break;
			case HandlerMessage.START_CONNECT:
				if (connectedDevice != null) {
					for (Map.Entry<Integer, UDTOperationClientManager> tmpEntry : udtOperationManagers
							.entrySet()) {
						connectUdt(tmpEntry.getValue());
					}
				} else {
					Log.i(tag, "connectUDT failed,data is null");
				}
				break;
			}

		}
	};

	/**
	 * Does the same keep-remove-create pass as the RELEASE case, for one operation manager; it
	 * reads connectedDevice, so callers check it for null first.
	 */
	private void connectUdt(UDTOperationClientManager mUdtOperationClientManager) {
		Log.i(tag, "createUDTConnection.");
		boolean isCtrlUdtOK = false;
		Iterator<UdtConnection> itr = mUdtOperationClientManager
				.getConnectCtrlUdtClients().iterator();
		while (itr.hasNext()) {
			UdtConnection tmpItem = itr.next();
			if (tmpItem == null) {
				continue;
			}
			if (tmpItem.getChannelId() == TypeConverter
					.ipToInt(connectedDevice.address)) {
				isCtrlUdtOK = true;
				break;
			} else {
				Log.i(tag, "remove udt ctrl connect ip: "
						+ tmpItem.getChannelId());
				mUdtOperationClientManager.removeConnections(tmpItem, true);
			}
		}
		boolean isDataUdtOK = false;
		itr = mUdtOperationClientManager.getConnectDataUdtClients()
				.iterator();
		while (itr.hasNext()) {
			UdtConnection tmpItem = itr.next();
			if (tmpItem == null) {
				continue;
			}
			if (tmpItem.getChannelId() == TypeConverter
					.ipToInt(connectedDevice.address)) {
				isDataUdtOK = true;
				break;
			} else {
				Log.i(tag, "remove udt data connect ip: "
						+ tmpItem.getChannelId());
				mUdtOperationClientManager.removeConnections(tmpItem,
						false);
			}
		}
		if (!isCtrlUdtOK && !isDataUdtOK) {
			Log.i(tag, "both udt ctrl and data udt are not connected  for:"
					+ connectedDevice.name);
			// 两个通道都没有，同时连接
			mUdtOperationClientManager.createConnections(connectedDevice.address);
		} else if (!isCtrlUdtOK) {
			mUdtOperationClientManager.createCtrlConnections(connectedDevice.address);
			Log.i(tag, "udt ctrl connect for " + connectedDevice.name);
		} else if (!isDataUdtOK) {
			mUdtOperationClientManager.createDataConnections(connectedDevice.address);
			Log.i(tag, "udt data connect for " + connectedDevice.name);
		}

	}

	/**
	 * Passes control-channel status from the per-app managers to ctrlUdtListeners on the main
	 * thread.
	 */
	class CtrlUdtListener implements UdtConnectListener {

		@Override
		public void onStatusChanged(final boolean isControl,
				final boolean isConnected, final int ip) {
			Log.d(tag, "AirkanMilinkOperationConnectListener, onStatusChanged ,is ctrl udt:"
					+ isControl + ",is connected:" + isConnected + ",ip:" + ip);
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Iterator iterator = ctrlUdtListeners.iterator(); iterator
							.hasNext();) {
						UdtConnectListener object = (UdtConnectListener) iterator
								.next();
						object.onStatusChanged(isControl, isConnected, ip);
					}
				}
			});
		}

	}

	/**
	 * Passes the status to dataUdtListeners on the main thread. When a channel to the connected
	 * device's address goes down, it calls release so the channels are rebuilt 500 ms later.
	 */
	class DataUdtListener implements UdtConnectListener {

		@Override
		public void onStatusChanged(final boolean isControl,
				final boolean isConnected, final int ip) {
			Log.d(tag, "onStatusChanged ,is ctrl udt:" + isControl
					+ ",is connected:" + isConnected + ",ip:" + ip);
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					for (Iterator iterator = dataUdtListeners.iterator(); iterator
							.hasNext();) {
						UdtConnectListener object = (UdtConnectListener) iterator
								.next();
						object.onStatusChanged(isControl, isConnected, ip);
					}
				}
			});
			if (!isConnected) {
				if (isConnected()
						&& TypeConverter.ipToInt(connectedDevice.address) == ip) {
					release();
				}
			}
		}

	}

}
