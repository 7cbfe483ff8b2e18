/*
 * Keeps UDT connections to remote devices and carries topic-based operation messages and paged
 * method replies over them. Connect and disconnect requests run on a worker thread pool through
 * TransmitManager, whose TransmitListener callbacks add or drop connections in separate control
 * and data lists, and those lists decide whether anything can be sent. postCall records each
 * outgoing publish as requestId to "mgrID::topic", so the ACK that later arrives in
 * onRecvCtrlByTCP is routed to the listener registered for that manager id. Incoming operation
 * requests are acknowledged and then dispatched to subscribers by topic prefix. Paged method
 * replies on the data channel are collected, reassembled and used to resolve the pending
 * TimeCallBack, while mTimeoutHandler fails any request that is not answered in time.
 * onActivityCreate must run first, because the thread pool and TransmitManager are null until it
 * does.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.udt;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.milink.udt.api.DiscoverManager;
import com.xiaomi.milink.udt.api.TransmitManager;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl.UDTCallBack;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl.UdtConnectListener;
import com.xiaomi.mitv.socialtv.common.thread.PoolTask;
import com.xiaomi.mitv.socialtv.common.thread.ThreadPoolManager;
import com.xiaomi.mitv.socialtv.common.util.TypeConverter;
import com.xiaomi.mitv.socialtv.common.udt.channel.BytePayload;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestIdMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.RequestMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.UdtMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.ControlMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage.PageInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.serial.OperationMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

@SuppressWarnings({"rawtypes", "unchecked"})
public class UDTOperationClientManagerImpl implements TransmitManager.TransmitListener {

	private static final String TAG = "UDTOperationClientManagerImpl";
	private Context mContext;

	// The ERROR_ codes, SUCCESS and FAILURE are passed as the result argument of
	// MilinkOperationListener.onCommandResult, while REGISTER, SUBSCRIBE and PUBLISH are passed as
	// the command argument. FAILURE and SUBSCRIBE share the value 1, so a value's meaning depends
	// on which argument it is in.
	public static final int ERROR_AUTHERICATION_ERROR = 70000002;
	public static final int ERROR_INTERNAL_ERROR = 70000004;
	public static final int ERROR_INVALID_PAYLOAD = 70000003;
	public static final int ERROR_PUBLISH = 70000006;
	public static final int ERROR_SERVICE_UNAVAILABLE = 70000001;
	public static final int ERROR_SUBSCRIBE = 70000005;
	public static final int FAILURE = 1;
	public static final int PUBLISH = 2;
	public static final int REGISTER = 0;
	public static final int SUBSCRIBE = 1;
	public static final int SUCCESS = 0;

	private UDTClientListener mUdtClientListener;
	private DiscoverManager mDiscoverManager;
	private TransmitManager mTransmitManager;
	// Pending requests keyed by pool task id. Whichever of a response, a timeout, cancelInvoker or
	// removeCallback removes an entry first settles it, and later paths then find no entry and
	// skip the callback.
	private ConcurrentHashMap<String, TimeCallBack> mRequestCallBackMap;
	private ThreadPoolManager mThreadPoolManager;
	// -1 means no app id was given, and generateAppID then falls back to 1025.
	int mAppID = -1;
	// The no-argument Handler constructor binds this handler to the looper of the thread that
	// constructs this object.
	private Handler mMainThreadHandler = new Handler();
	// Handler that receives the posted progress, success and failure callbacks. It is
	// mMainThreadHandler unless the constructor was given another handler.
	private Handler mCallBackHandler = null;
	// Handles the delayed CHECK_TIME_OUT messages queued by addRequest. Each message carries the
	// TimeCallBack of its request in msg.obj.
	private Handler mTimeoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_TIME_OUT:
				TimeCallBack invoker = (TimeCallBack) msg.obj;

				// A missing entry means the request was already answered, cancelled or removed.
				// The message is then stale and is dropped, so no second callback is fired.
				if (invoker == null || invoker.requestId == null
						|| !mRequestCallBackMap.containsKey(invoker.requestId)) {
					if (invoker == null) {
						Log.i(TAG, "timecallback invalid,callback is null");
					} else {
						Log.i(TAG, "timecallback invalid,no match callback for key:"
								+ invoker.requestId + ",resulttype:"
								+ invoker.result.name());
						// The record was never settled but its key is gone, for example after
						// onActivityDestroy cleared the map. The keys that remain are logged to
						// help trace it.
						if (invoker.result == UDTResult.INIT) {
							Iterator<?> iterator = mRequestCallBackMap.keySet()
									.iterator();
							while (iterator.hasNext()) {
								Log.d(TAG, "has key:" + iterator.next());
							}
						}
					}
					break;
				}

				// The pool task is stopped and the entry removed before the callback runs. A reply
				// that arrives late then finds no invoker in onReceviedDataDone and reports
				// nothing.
				mThreadPoolManager.cancelTask(invoker.requestId);
				UDTCallBack callback = invoker.callBack;
				mRequestCallBackMap.remove(invoker.requestId);
				invoker.result = UDTResult.TIMEOUT;
				Log.d(TAG, "remove callback (" + invoker.requestId + ") for request time out");
				if (callback != null) {
					callback.onFailed(null, "time out");
				}
				break;
			default:
				break;
			}

		}
	};

	// Record for one request: its callback, the pool task id used as the map key, and the timeout
	// in ms that was scheduled. result records which path settled it. callBack is set to null on
	// cancel or remove so that runnables already posted skip it.
	private static class TimeCallBack {
		int timeout;
		UDTCallBack callBack;
		String requestId;
		UDTResult result = UDTResult.INIT;

		public TimeCallBack(int timeout, UDTCallBack callBack, String requestId) {
			super();
			this.timeout = timeout;
			this.callBack = callBack;
			this.requestId = requestId;
		}
	}

	private enum UDTResult {
		RESPONSE, REMOVE, CANCEL, TIMEOUT, INIT
	}

	private static final int CHECK_TIME_OUT = 0;

	// Connections reported by onConnectionCreated, kept per channel type. Each list is used as its
	// own lock.
	private List<UdtConnection> mCtrlUDTClientLists;
	private List<UdtConnection> mDataUDTClientLists;
	private UdtConnectListener mUdtConnectListener;

	// Only plain state is built here. With a null handler, callbacks go to mMainThreadHandler. The
	// thread pool and TransmitManager come later, from onActivityCreate.
	public UDTOperationClientManagerImpl(Context context, Handler handler) {
		mContext = context;
		mUdtClientListener = new UDTClientListener();
		mRequestCallBackMap = new ConcurrentHashMap<String, TimeCallBack>();
		mCtrlUDTClientLists = new ArrayList<UdtConnection>();
		mDataUDTClientLists = new ArrayList<UdtConnection>();

		if (handler == null) {
			mCallBackHandler = mMainThreadHandler;
		} else {
			mCallBackHandler = handler;
		}

	}

	public UDTOperationClientManagerImpl(Context context) {
		this(context, null);
	}

	// Every UdtConnection built later through generateAppID uses appID in place of the default
	// 1025.
	public UDTOperationClientManagerImpl(Context context, int appID) {
		this(context, null);
		mAppID = appID;
	}

	// Opens one channel, control or data, to the device on a pool thread. The connection does not
	// enter a list here; it is added only when TransmitManager reports it through
	// onConnectionCreated.
	public void createConnections(final int deviceDHCPID, final boolean isCtrlConnect) {
		PoolTask creTask = new PoolTask("createConnections for single") {

			@Override
			public String call() throws Exception {
				UdtConnection connection =
						new UdtConnection(deviceDHCPID, 6093, generateAppID());
				mTransmitManager.connect(connection, isCtrlConnect);
				return "create connecttion(" + isCtrlConnect + "," + deviceDHCPID + ") task is over";
			}
		};

		mThreadPoolManager.addTask(creTask);
	}

	// Opens both the control channel and the data channel to one device, reusing a single
	// UdtConnection object for both connect calls.
	public void createConnections(final int deviceDHCPID) {
		PoolTask creTask = new PoolTask("createConnections for all") {

			@Override
			public String call() throws Exception {
				UdtConnection connection =
						new UdtConnection(deviceDHCPID, 6093, generateAppID());
				mTransmitManager.connect(connection, true);
				mTransmitManager.connect(connection, false);
				return "create connecttion for all task is over";
			}
		};

		mThreadPoolManager.addTask(creTask);
	}

	// Example: with mAppID still -1 the result is 1025; after construction with appID 7 it is 7.
	private int generateAppID() {
		int id = 1025;
		if (mAppID != -1) {
			id = mAppID;
		}
		return id;
	}

	// Queues removeAllConnecttion on the pool, so the lists are still populated when this call
	// returns.
	public void removeCurrentConnections() {
		PoolTask removeTask = new PoolTask("removeCurrentConnections") {

			@Override
			public String call() throws Exception {

				removeAllConnecttion();

				return "remove current connecttion task is over";
			}
		};

		mThreadPoolManager.addTask(removeTask);
	}
	
	// True once at least one control connection has been reported by onConnectionCreated and has
	// not since been removed or cleared.
	public boolean isUdtCtrlConnect() {
		return (getConnectCtrlUdtClients() != null && getConnectCtrlUdtClients().size() > 0);
	}
	
	public boolean isUdtDataConnect() {
		return (getConnectDataUdtClients() != null && getConnectDataUdtClients().size() > 0);
	}
	// Locks the control list, then the data list, one at a time. It asks TransmitManager to
	// disconnect each entry and then clears the list at once, without waiting for
	// onConnectionRemoved. When those callbacks arrive they find no match, but the connect
	// listener is still notified.
	private void removeAllConnecttion() {
		synchronized (mCtrlUDTClientLists) {
			Log.i(TAG, "removeCurrentConnections called ,remove ctrl list size: "
					+ mCtrlUDTClientLists.size() + ",data list size: " + mDataUDTClientLists.size());
			for (UdtConnection mUDTClient: mCtrlUDTClientLists) {
				if (mUDTClient != null) {
					mTransmitManager.disconnect(mUDTClient, true);
				}
			}

			mCtrlUDTClientLists.clear();
		}

		synchronized (mDataUDTClientLists) {
			for (UdtConnection mUDTClient: mDataUDTClientLists) {
				if (mUDTClient != null) {
					mTransmitManager.disconnect(mUDTClient, false);
				}
			}

			mDataUDTClientLists.clear();
		}
	}

	// Only asks TransmitManager to disconnect. The connection leaves its list when
	// onConnectionRemoved fires.
	public void removeConnections(final UdtConnection client, final boolean isCtrlConnect) {
		PoolTask removeTask = new PoolTask("removeConnections") {

			@Override
			public String call() throws Exception {
				synchronized (mDataUDTClientLists) {
					mTransmitManager.disconnect(client, isCtrlConnect);
				}

				return "remove removeCurrentDataConnections task is over";
			}
		};

		mThreadPoolManager.addTask(removeTask);
	}

	// Same as removeAllConnecttion but for the data list only, and run on the pool.
	public void removeCurrentDataConnections() {
		PoolTask removeTask = new PoolTask("removeCurrentDataConnections") {

			@Override
			public String call() throws Exception {
				synchronized (mDataUDTClientLists) {
					Log.i(TAG, "removeCurrentDataConnections called ,remove data list size: "
							+ mDataUDTClientLists.size());
					for (UdtConnection mUDTClient: mDataUDTClientLists) {
						if (mUDTClient != null) {
							mTransmitManager.disconnect(mUDTClient, false);
						}
					}

					mDataUDTClientLists.clear();
				}

				return "remove removeCurrentDataConnections task is over";
			}
		};

		mThreadPoolManager.addTask(removeTask);
	}

	// Same as removeAllConnecttion but for the control list only, and run on the pool.
	public void removeCurrentCtrlConnections() {
		PoolTask removeTask = new PoolTask("removeCurrentCtrlConnections") {

			@Override
			public String call() throws Exception {
				synchronized (mCtrlUDTClientLists) {
					Log.i(TAG, "removeCurrentCtrlConnections called ,remove ctrl list size: "
							+ mCtrlUDTClientLists.size());

					for (UdtConnection mUDTClient: mCtrlUDTClientLists) {
						if (mUDTClient != null) {
							mTransmitManager.disconnect(mUDTClient, true);
						}
					}

					mCtrlUDTClientLists.clear();
				}

				return "remove removeCurrentCtrlConnections task is over";
			}
		};

		mThreadPoolManager.addTask(removeTask);
	}

	// Creates and starts the pool, then builds and starts TransmitManager on a pool thread with
	// this object as its listener. mTransmitManager stays null until that task has run.
	public void onActivityCreate() {
		mThreadPoolManager = new ThreadPoolManager();
		mThreadPoolManager.start();

		PoolTask dm = new PoolTask("open TransmitManager") {

			@Override
			public String call() throws Exception {
				Log.e(TAG, "create TransmitManager");
				mTransmitManager = new TransmitManager(new UdtConnection(generateAppID()), mContext, UDTOperationClientManagerImpl.this);
				mTransmitManager.start();
				return "open transmitmanage task";
			}
		};

		mThreadPoolManager.addTask(dm);

	}

	// Drops every pending request without calling its callback. Timeout messages still queued then
	// fail the containsKey guard and are ignored. The lists are cleared before TransmitManager and
	// the pool stop, and onActivityCreate is needed again before further use.
	public void onActivityDestroy() {
		Log.e(TAG, "onActivityDestroy");
		mRequestCallBackMap.clear();

		synchronized (mDataUDTClientLists) {
			mDataUDTClientLists.clear();
		}
		synchronized (mCtrlUDTClientLists) {
			mCtrlUDTClientLists.clear();
		}

		if (mTransmitManager != null) {
			mTransmitManager.stop();
		}

		mThreadPoolManager.stop();
	}

	// Marks the record CANCEL, clears its callback and removes its queued timeout. removeMessages
	// matches the message whose obj is this same record. The pool task is cancelled even when no
	// record exists.
	public void cancelInvoker(String taskId) {
		if (taskId != null) {
			Log.i(TAG, "cancelInvoker success,taskid :" + taskId);
			TimeCallBack invoker = mRequestCallBackMap.remove(taskId);
			if (invoker != null) {
				invoker.result = UDTResult.CANCEL;
				invoker.callBack = null;
				mTimeoutHandler.removeMessages(CHECK_TIME_OUT, invoker);
			}
			mThreadPoolManager.cancelTask(taskId);
		} else {
			Log.i(TAG, "cancel invoker failed,taskid is null");
		}
	}

	// Like cancelInvoker, but the pool task is left to run. Its reply, if any, finds no record and
	// is not reported.
	public void removeCallback(String requestId) {
		if (requestId != null) {
			Log.i(TAG, "removeCallback success taskid:" + requestId);
			TimeCallBack invoker = mRequestCallBackMap.remove(requestId);
			if (invoker != null) {
				invoker.result = UDTResult.REMOVE;
				invoker.callBack = null;
				mTimeoutHandler.removeMessages(CHECK_TIME_OUT, invoker);
			}
		} else {
			Log.i(TAG, "removeCallback failed,taskid is null");
		}
	}

	// Returns the live list itself, which the TransmitListener callbacks change under its own
	// lock.
	public List<UdtConnection> getConnectCtrlUdtClients() {
		return mCtrlUDTClientLists;
	}

	public List<UdtConnection> getConnectDataUdtClients() {
		return mDataUDTClientLists;
	}

	public void setUdtConnectLister(UdtConnectListener listener) {
		mUdtConnectListener = listener;
	}

	// Starts one new thread per non-null control connection, so the caller does not wait on
	// sendControl. onRecvCtrlByTCP uses this to send ACKs from inside a receive callback.
	public void sendCtrlByTCP(final byte[] indata) {
		if (mCtrlUDTClientLists.size() == 0) {
			Log.i(TAG, "no connected ctrl UDTClient");
		} else {
			Log.i(TAG, "send ctrl data for " + mCtrlUDTClientLists.size() + " clients");
			for (final UdtConnection udtClient : mCtrlUDTClientLists) {
				Log.i(TAG, "sendCtrlByTCP mCtrlUDTClientLists");
				if (udtClient != null) {
					Log.i(TAG, "sendCtrlByTCP udtClient != null");
					(new Thread() {
						@Override
						public void run() {
							mTransmitManager.sendControl(udtClient, indata);
						}
					}).start();
				}
			}
		}
	}

	
	// Unlike sendCtrlByTCP, this sends on the caller's thread, one sendData call per non-null data
	// connection.
	public void sendDataByTCP(final byte[] indata) {
		if (mDataUDTClientLists.size() == 0) {
			Log.i(TAG, "no connected data UDTClient");
		} else {
			Log.i(TAG, "send data data for " + mDataUDTClientLists.size() + " clients");
			for (UdtConnection udtClient : mDataUDTClientLists) {
				if (udtClient == null) {
					continue;
				}
				mTransmitManager.sendData(udtClient, indata);
			}
		}
	}

	// The record is stored before the task is queued, so a fast reply can already find it. A reply
	// is matched only if its request id equals task.getId(). timeout is in milliseconds, and a
	// value of 0 or less schedules no timeout.
	protected void addRequest(PoolTask task, UDTCallBack callBack, int timeout) {
		if (task == null) {
			Log.i(TAG, "add request task failed,task is null");
		} else {
			TimeCallBack timeCallBack = new TimeCallBack(timeout, callBack, task.getId());
			mRequestCallBackMap.put(task.getId(), timeCallBack);

			mThreadPoolManager.addTask(task);

			Log.d(TAG, "add request(" + task.getId() + ") with timeout,time:" + timeout);
			if (timeout > 0) {
				Message msg = Message.obtain();
				msg.obj = timeCallBack;
				msg.what = CHECK_TIME_OUT;
				mTimeoutHandler.sendMessageDelayed(msg, timeout);
			}
		}
	}

	protected UDTClientListener getClientListener() {
		return mUdtClientListener;
	}

	// The connect listener is told "connected" with the channel id even when a duplicate was not
	// added.
	private void addUdtClient(UdtConnection udtClient, boolean isCtrl) {
		Log.i(TAG, "addUdtClient(UDTClient udtClient,boolean isCtrl)");
		if (isCtrl) {

			synchronized (mCtrlUDTClientLists) {
				addUDTClient(mCtrlUDTClientLists, udtClient);
			}
		} else {

			synchronized (mDataUDTClientLists) {
				addUDTClient(mDataUDTClientLists, udtClient);
			}
		}

		if (mUdtConnectListener != null) {
			mUdtConnectListener.onStatusChanged(isCtrl, true, udtClient.getChannelId());
		}
	}

	// Two connections count as the same when their session, channel and peer ids all match; object
	// identity is not used.
	private boolean isMatch(UdtConnection udtClient, UdtConnection udtClientOther) {
		return udtClientOther != null
				&& udtClient != null
				&& (udtClient.getSessionId() == udtClientOther
				.getSessionId())
				&& (udtClient.getChannelId() == udtClientOther
				.getChannelId())
				&& (udtClient.getPeerId() == udtClientOther
				.getPeerId());

	}

	// Inserts only if no entry matches by isMatch, so a connection reported twice is listed once.
	// The caller holds the list's lock.
	private void addUDTClient(List<UdtConnection> udtClients, UdtConnection udtClient) {
		if (udtClient == null) {
			Log.i(TAG, "udtclien is null ,not add");
			return;
		}

		if (udtClients.size() != 0) {
			boolean contains = false;
			for (UdtConnection udtClientOther : udtClients) {
				if (isMatch(udtClientOther, udtClient)) {
					contains = true;
					break;
				}
			}

			if (!contains) {
				Log.i(TAG, "add udtclien(id: " + udtClient.getSessionId() + "," + "ip:"
						+ udtClient.getChannelId() + ",port :" + udtClient.getPeerId() + ")");
				udtClients.add(udtClient);
			} else {
				Log.i(TAG, "udtclien has contain ,not add");
			}

		} else {
			udtClients.add(udtClient);
			Log.i(
					TAG,
					"add udtclien(id: " + udtClient.getSessionId() + ","
							+ "ip:" + udtClient.getChannelId() + ",port :"
							+ udtClient.getPeerId() + ")");
		}

	}

	// The connect listener is told "disconnected" whether or not a matching entry was found.
	private void removeUdtClient(UdtConnection udtClient, boolean isCtrl) {
		if (isCtrl) {
			synchronized (mCtrlUDTClientLists) {
				removeUDTClient(mCtrlUDTClientLists, udtClient);
			}
		} else {

			synchronized (mDataUDTClientLists) {
				removeUDTClient(mDataUDTClientLists, udtClient);
			}
		}

		if (mUdtConnectListener != null) {
			mUdtConnectListener.onStatusChanged(isCtrl, false, udtClient.getChannelId());
		}

	}

	// Removes at most one entry, the first that matches, by index. The loop stops right after the
	// removal, so the index shift does no harm.
	private void removeUDTClient(List<UdtConnection> udtClients, UdtConnection udtClient) {
		if (udtClient == null) {
			Log.i(TAG, "udtclien is null ,not remove");
			return;
		}

		if (udtClients.size() != 0) {
			boolean contains = false;

			for (int i = 0; i < udtClients.size(); i++) {
				UdtConnection udtClientExist = udtClients.get(i);
				if (udtClientExist != null && isMatch(udtClientExist, udtClient)) {
					contains = true;
					udtClients.remove(i);
					break;
				}
			}

			if (contains) {
				Log.i(TAG, "find udt in list and remove it");
			} else {
				Log.i(TAG, "not find udt in list and need not remove in list");
			}

		} else {
			Log.i(TAG, "ctrl udt client is null ,need not remove");
		}
	}

	public void onDeviceAdded(ParcelDeviceData pdd) {
		Log.i(TAG, "onDeviceAdded, ParcelDeviceData: " + pdd);
	}

	public void onDeviceRemoved(ParcelDeviceData pdd) {
		Log.i(TAG, "onDeviceRemoved, ParcelDeviceData: " + pdd);
	}

	// Connection events from TransmitManager are the only source of list entries.
	@Override
	public void onConnectionCreated(UdtConnection udt, boolean isCtrlConnection) {
		Log.i(TAG, "onConnectionCreated, inDstClient: " + udt + " isCtrlConnection: "
				+ isCtrlConnection);
		Log.i(TAG, "mAppID = " + mAppID);
		addUdtClient(udt, isCtrlConnection);
	}

	@Override
	public void onConnectionRemoved(UdtConnection udt, boolean isCtrlConnection) {
		Log.i(TAG, "onConnectionRemoved, inDstClient: " + udt + " isCtrlConnection: "
				+ isCtrlConnection);
		removeUdtClient(udt, isCtrlConnection);
	}

	// Separator for "mgrID::topic" keys. Example: mgrID 3 with topic "a/b" gives "3::a/b", and
	// split turns it back into ["3", "a/b"].
	public static final String SPERATOR_2_COMMA = "::";

	// Topic and payload words for acknowledgements of operation messages.
	private static final String OPERATION_ACK = "Operation/ACK";
	private static final String OPERATION_ACK_OK = "OK";
	private static final String OPERATION_ACK_FAIL = "FAIL";

	@Override
	public void onRecvCtrlByTCP(UdtConnection udt, byte[] indata, int inTotal) {
		final String res = TypeConverter.bytesToString(indata);
		Log.i(TAG, "onRecvCtrlByTCP, UDTClient: " + udt + " inData: " + res
				+ " inTotal size: " + inTotal);
		UdtMessage udtMessage = new UdtMessage(indata);
		RequestMessage udtRequest = udtMessage.getRequest();
		ControlMessage udtController = udtRequest.getControl();
		String requestId = udtRequest.getRequestId();

		if (udtController instanceof OperationMessage) {
			Log.e(TAG, "udtController instanceof UDTOperationController, requestId = "+  requestId + " ctrlRegion.isRequest() = " + udtRequest.isRequest());

			OperationMessage operationController = (OperationMessage) udtController;
			Log.e(TAG, "udtController instanceof UDTOperationController, operationController.getTopic() = "+  operationController.getTopic());

			if (udtRequest.isRequest() && !TextUtils.isEmpty(requestId)) {
				try {
					Log.e(TAG, "request from remote");
					sendCtrlByTCP(buildUDTMessage(OPERATION_ACK,
							OPERATION_ACK_OK.getBytes(), requestId,
							operationController.isControlCmd(), false).getData());
					handleData(operationController.getTopic(),
							operationController.getRawData(),
							operationController.isControlCmd());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!udtRequest.isRequest() && !TextUtils.isEmpty(requestId)) {
				String topic = operationController.getTopic();

				if (topic.startsWith(OPERATION_ACK)) {
					String ack = new String(operationController.getRawData());
					Log.e(TAG, "ackResult = " + ack);

					int result = ack.startsWith(OPERATION_ACK_OK) ? 0 : 1;

					onCommandResult(requestId, result);
				} else {
					Log.e(TAG, "It is not Request and topic is useless: "+  operationController.getTopic());
					
				}
			}

		} else {
			Log.e(TAG, "It is NOT operationController.");
		}

	}

	@Override
	public void onRecvDataByTCP(UdtConnection udt, byte[] indata, int inTotal) {
		final String res = TypeConverter.bytesToString(indata);
		Log.i(TAG, "onRecvDataByTCP, UDTClient: " + udt + " inTotal size: "
				+ inTotal + " inData: " + res);

		UdtMessage dataMessage = new UdtMessage(indata);
		RequestMessage udtRequest = dataMessage.getRequest();
		String requestId = udtRequest.getRequestId();

		ControlMessage controller = udtRequest.getControl();

		if (!(udtRequest.getControl() instanceof MethodMessage)) {
			Log.d(TAG, "not UDTMethodController,message ctrl region: "
					+ dataMessage.getRequest().toJson().toString());

		} else {

			MethodMessage udtMethodController = (MethodMessage) controller;
			final PageInfo pagingData = udtMethodController.getDataChannel();

			final TimeCallBack invoker = mRequestCallBackMap.get(requestId);

			// No paging info means the whole reply came in this one message.
			if (pagingData == null) {
				Log.d(TAG, "page data is null,return directly");
				onReceviedDataDone(dataMessage);
			} else {
				// Page 1 of any request starts a fresh buffer and drops any partial assembly. A
				// total below 1 abandons the assembly, and a total of 1 completes it at once.
				if (pagingData.getPageNo() == 1) {
					// start receive.
					Log.d(TAG, "start receive data channel first page data..");
					if (pagingData.getTotal() < 1) {
						Log.e(TAG, "invalid page total: " + pagingData.getTotal() + ", cancel assemble");
						mReceviedDataUDTMessages = null;
					} else {
						mReceviedDataUDTMessages = new UdtMessage[1];

						mReceviedDataUDTMessages[0] = dataMessage;

						if (pagingData.getTotal() == 1) {
							onReceviedDataDone();
							Log.i(TAG, "receive data channel last page data.., receive done!");
						}
					}

				} else {
					// A buffer set to null earlier makes isValidUDTMessage return false before
					// .length is read. Example with total 3: page 2 goes to index 1 and grows the
					// array from 1 to 2; page 3 goes to index 2, grows it to 3, equals the total
					// and triggers reassembly.
					if (isValidUDTMessage(dataMessage)
							&& pagingData.getPageNo() <= pagingData.getTotal()) {
						int pageIndex = pagingData.getPageNo() - 1;
						if (pageIndex >= mReceviedDataUDTMessages.length) {
							mReceviedDataUDTMessages = Arrays.copyOf(mReceviedDataUDTMessages, pageIndex + 1);
						}
						mReceviedDataUDTMessages[pageIndex] = dataMessage;

						if (pagingData.getPageNo() == pagingData.getTotal()) {
							onReceviedDataDone();
							Log.i(TAG, "receive data channel last page data.., receive done!");
						}

					} else {
						Log.e(TAG, "udt message is not valid, cancel assemble");
						mReceviedDataUDTMessages = null;
					}
				}

				// Progress is posted for every paged message, including rejected ones. On the last
				// page it is posted after the completion runnable, so the callback sees the final
				// progress after onSuccess or onFailed.
				mCallBackHandler.post(new Runnable() {
					@Override
					public void run() {
						if (invoker != null && invoker.callBack != null) {
							invoker.callBack.onProgressUpdate(pagingData.getPageNo(), pagingData.getTotal());
						}
					}
				});

			}

		}

	}

	// One buffer is shared by all requests, indexed by pageNo - 1, so only one paged reply is
	// assembled at a time.
	private UdtMessage[] mReceviedDataUDTMessages;

	// If reassembly throws, the record stays pending and only a timeout or a cancel will settle
	// it.
	private void onReceviedDataDone() {
		try {
			UdtMessage receiveMessage = UdtMessage.reassemble(mReceviedDataUDTMessages);
			onReceviedDataDone(receiveMessage);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "packing sliced method message failed");
		}

	}
	

	// Removes the record by the reply's request id and marks it RESPONSE, which makes a later
	// timeout message a no-op. Status 0 calls onSuccess with the result and the payload bytes; any
	// other status calls onFailed with the result and the error message. A reply without a
	// MethodMessage control still removes the record but reports nothing.
	private void onReceviedDataDone(UdtMessage receiveMessage) {

		if (receiveMessage == null) {
			Log.e(TAG, "receiveMessage is null");

		} else if (receiveMessage != null) {

			final BytePayload payload = receiveMessage.getPayload();
			final TimeCallBack invoker = mRequestCallBackMap.remove(receiveMessage.getRequest().getRequestId());

			if (invoker != null) {
				invoker.result = 	UDTResult.RESPONSE;
				Log.d(TAG, "remove callback (" + invoker.requestId + ") for request datas over");
			} else {
				Log.d(TAG, "not find callback (" + receiveMessage.getRequest().getRequestId() + ") for request datas over");
			}

			if (receiveMessage.getRequest().getControl() instanceof MethodMessage) {
				MethodMessage replyMethodController = (MethodMessage) receiveMessage.getRequest().getControl();

				final com.xiaomi.mitv.socialtv.common.udt.channel.serial.MethodMessage.MethodResult methodReturn = replyMethodController.getMethodReturn();

				mCallBackHandler.post(new Runnable() {
					@Override
					public void run() {
						if (invoker != null && invoker.callBack != null) {

							if (methodReturn.getStatus() == 0) {
								invoker.callBack.onSuccess(methodReturn.getResult(), payload.getBytes());
							} else {
								invoker.callBack.onFailed(methodReturn.getResult(),
										methodReturn.getErrorMsg());
							}
						}
					}
				});
			}
		}

	}

	// Checks a page against the entry stored for the page before it, at index pageNo - 2. They
	// must share the request id and method call id, be consecutive, and agree on total and
	// totalSize. Example: a buffer that holds only page 1 (length 1) rejects page 3, because 3 - 2
	// = 1 is past the last index, 0.
	private boolean isValidUDTMessage(UdtMessage receiveMessage) {
		if (mReceviedDataUDTMessages == null) {
			return false;
		}

		RequestMessage reply_request = receiveMessage.getRequest();
		String reply_requestId = reply_request.getRequestId();

		Log.e(TAG, "message ctrl region: " + receiveMessage.getRequest().toJson().toString());
		Log.e(TAG, "message ending region: " + receiveMessage.getRequestIdMessage().toJson().toString());

		if (!(reply_request.getControl() instanceof MethodMessage)) {
			return false;
		}

		MethodMessage reply_methodController = (MethodMessage) reply_request.getControl();
		PageInfo reply_pagingDataController = reply_methodController.getDataChannel();

		if (reply_pagingDataController.getPageNo() - 2 >= 0 && reply_pagingDataController.getPageNo() - 2 <= mReceviedDataUDTMessages.length - 1) {
			UdtMessage last_message = mReceviedDataUDTMessages[reply_pagingDataController
					.getPageNo() - 2];
			String last_requestId = last_message.getRequest().getRequestId();
			if (!reply_requestId.equals(last_requestId)) {
				Log.e(TAG, "request id is not equal");
				return false;
			}

			if (!(last_message.getRequest().getControl() instanceof MethodMessage)) {
				return false;
			}

			MethodMessage last_methodController = (MethodMessage) last_message
					.getRequest().getControl();

			if (last_methodController.getMethodCallId() != reply_methodController
					.getMethodCallId()) {
				Log.e(TAG, "call id is not equal");
				return false;
			}

			PageInfo last_pagingDataController = last_methodController
					.getDataChannel();

			if (last_pagingDataController.getPageNo() +1 != reply_pagingDataController
					.getPageNo()) {
				return false;
			}
			if (last_pagingDataController.getTotal() != reply_pagingDataController
					.getTotal()) {
				return false;
			}
			if (last_pagingDataController.getTotalSize() != reply_pagingDataController
					.getTotalSize()) {
				return false;
			}
			return true;

		}else {
			Log.e(TAG, "pagingData.getPageNo(): " + reply_pagingDataController.getPageNo() + " mReceviedDataUDTMessages.length :" + mReceviedDataUDTMessages.length);
		}

		return false;
	}

	@Override
	public void onRecvDone(UdtConnection inDstClient) {
		Log.i(TAG, "onRecvDone, inDstClient: " + " " + inDstClient);
	}

	@Override
	public void onSendDone(UdtConnection inDstClient) {
		
	}

	@Override
	public void onRecvDataByUDP(UdtConnection udt, byte[] indata, int inTotal) {
		Log.i(TAG, "onRecvDataByUDP, UDTClient: " + udt + " inData: " + indata
				+ " inTotal size: " + inTotal);
	}

	public void onDiscoverManagerReady() {
		Log.i(TAG, "onDiscoverManagerReady");

	}

	@Override
	public void onTransmitManagerReady() {
		Log.i(TAG, "onTransmitManagerReady");

	}

	// Three tables: outstanding publishes (requestId to "mgrID::topic") waiting for an ACK,
	// subscription keys "mgrID::topic" in the order they were added, and registered listeners by
	// manager id. mLock guards the subscription list and the listener-table operations in the
	// synchronized methods.
	private Map<String, String> mPushTopicMsgTable = new Hashtable<String, String>();
	private List<String> mPushTopicList = new ArrayList<String>();
	private Map<Integer, MilinkOperationListener> mPushCallbackTable = new Hashtable<Integer, MilinkOperationListener>();
	private Object mLock = new Object();

	// Builds an operation message with an empty payload and a closing RequestIdMessage that
	// repeats the request id. isRequest separates requests from ACK replies.
	public UdtMessage buildUDTMessage(String topic, byte[] content,
			String requestID, boolean control, boolean isRequest) {

		OperationMessage udtOperationController = new OperationMessage(
				topic, control, content);

		RequestMessage ctrlRegionRequest = new RequestMessage(0, isRequest, udtOperationController);
		ctrlRegionRequest.setRequestId(requestID);

		BytePayload dataRegionPayload = BytePayload.empty();
		RequestIdMessage mEndMessage = new RequestIdMessage(requestID);
		UdtMessage udtmessage = new UdtMessage(ctrlRegionRequest,
				dataRegionPayload, mEndMessage);

		return udtmessage;
	}

	// Next manager id to hand out, counting up from 0.
	private int mMgrIDIndex = 0;

	// Each call gets a fresh UUID as its request id. The message goes on the control channels when
	// the control flag is set and one exists, otherwise on the data channels when one exists; the
	// other kind is never used as a fallback. The mapping for ACK routing is stored only when
	// something is sent. Otherwise the listener gets PUBLISH with ERROR_INTERNAL_ERROR at once,
	// which expects mgrID to be registered. The returned string is descriptive and is not the
	// request id.
	public String postCall(int mgrID, String topic, byte[] content,
			boolean itsCtrlInvokeWay, int timeout) {
		Log.d(TAG, "postCall, mgrID = "+ mgrID +" topic =  rawData.length = "+  content.length +" useCtrlSend = "+  itsCtrlInvokeWay);
		String requestId = UUID.randomUUID().toString();
		Log.d(TAG, "requestId = " + requestId);

		UdtMessage message = buildUDTMessage(topic, content, requestId,
				itsCtrlInvokeWay, true);
		if (message == null) {
			Log.d(TAG, "message is null");
			mPushCallbackTable.get(mgrID).onCommandResult(PUBLISH,
					ERROR_INVALID_PAYLOAD);
		} else {
			Log.d(TAG, "post udtmessage ctrl : "+  message.getRequest().toJson().toString());
			
			Log.d(TAG,  "useCtrlSend = "+  itsCtrlInvokeWay +" isUdtCtrlConnect() = "+  isUdtCtrlConnect() +" isUdtDataConnect() = "+  isUdtDataConnect());
			
			if (itsCtrlInvokeWay && isUdtCtrlConnect()) {
				Log.d(TAG, "sendCtrlByTCP");
				String obj = mgrID + SPERATOR_2_COMMA + topic;
				mPushTopicMsgTable.put(requestId, obj);
				sendCtrlByTCP(message.getData());
			} else if (!itsCtrlInvokeWay && isUdtDataConnect()) {
				Log.d(TAG, "sendDataByTCP");
				String obj = mgrID + SPERATOR_2_COMMA + topic;
				mPushTopicMsgTable.put(requestId, obj);
				sendDataByTCP(message.getData());
			} else {
				Log.d(TAG, "no connection");
				mPushCallbackTable.get(mgrID).onCommandResult(PUBLISH,
						ERROR_INTERNAL_ERROR);
			}

		}

		return "topic : " + topic + " task";
	}

	// Example: an entry "3::a/b" forwards (PUBLISH, result) to listener 3. The entry is removed
	// afterwards, so a repeated ACK only logs "obj is null". Exceptions thrown by the listener are
	// caught and logged.
	public int onCommandResult(String requestId, int result) {
		Log.d(TAG, "onCommandResult");
		synchronized (mLock) {
			String obj = mPushTopicMsgTable.get(requestId);
			if (obj != null) {
				String[] strs = obj.split(SPERATOR_2_COMMA);

				Log.d(TAG, "obj is " + obj);
				if (mPushCallbackTable.get(Integer.valueOf(strs[0])) != null) {
					try {
						Log.w(TAG, "onCommandResult for app: "+  strs[0]);
						mPushCallbackTable.get(Integer.valueOf(strs[0])).onCommandResult(
								PUBLISH, result);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Log.d(TAG, "mPushCallbackTable is null");
				}
				mPushTopicMsgTable.remove(requestId);
			} else {
				Log.d(TAG, "obj is null");
			}
		}
		return 0;
	}

	public void sendRequest(String requestId, UDTCallBack callBack) {

	}

	// Sends data to a single connection, picking sendControl or sendData by useCtrlSend.
	private void handleData(UdtConnection client, boolean isCtrl, boolean useCtrlSend, byte[] data) {
		if (client != null) {
			if (useCtrlSend) {
				mTransmitManager.sendControl(client, data);
			} else {
				mTransmitManager.sendData(client, data);
			}
		} else {
			Log.e(TAG, "client is null ,quit this handle");
		}
	}

	// The first subscription, in insertion order, whose topic is a prefix of the incoming topic
	// picks the manager. Example: with "2::video" subscribed, topic "video/play" goes to manager
	// 2. Returns 0 when that manager has a listener; with no match mgrID stays -1 and the result
	// is -1.
	public int handleData(String topic, byte[] rawData, boolean itsCtrlInvokeWay) {
		Log.e(TAG, "handleData, topic = "+  topic +" data.length = "+  rawData.length +" isCtrl = "+  itsCtrlInvokeWay);
		int mgrID = -1, ret = -1;
		synchronized (mLock) {
			Iterator<String> i = mPushTopicList.iterator();
			while (i.hasNext()) {
				String str = i.next();
				Log.e(TAG, "str in pushTopic = " + str);
				String[] strs = str.split(SPERATOR_2_COMMA);
				if (topic.startsWith(strs[1])) {
					mgrID = Integer.valueOf(strs[0]);
					Log.d(TAG, "mgrID in subscribe table is " + mgrID);
					break;
				}
			}
			if (mPushCallbackTable.keySet().contains(mgrID) == true) {
				if (mPushCallbackTable.get(mgrID) != null) {
					Log.e(TAG, "forward topic: "+  topic +"to app: "+  mgrID);
					mPushCallbackTable.get(mgrID).onReceiveMessage(topic,
							itsCtrlInvokeWay, rawData);
				}
				ret = 0;
			} else {
				ret = -1;
			}
		}
		return ret;
	}

	// Registering an id again replaces its listener. REGISTER/SUCCESS is reported at once, outside
	// the lock.
	public void registerCallback(int mgrID, MilinkOperationListener cb) {
		synchronized (mLock) {
			mPushCallbackTable.put(mgrID, cb);
			Log.i(TAG, "Regist call back in mPushCallbackTable success: "+  mgrID);
		}
		cb.onCommandResult(REGISTER,
				SUCCESS);
	}

	// Adding the same key twice has no extra effect. The result only reflects whether any
	// connection exists right now: ERROR_SUBSCRIBE is reported when none does, but the
	// subscription is kept either way. The manager id must be registered.
	public void subscribe(int mgrID, String topic) {
		Log.w(TAG, "subscribe topic = "+  topic);
		synchronized (mLock) {
			String key = mgrID + SPERATOR_2_COMMA + topic;
			if (!mPushTopicList.contains(key)) {
				mPushTopicList.add(key);
			}
			Log.i(TAG, "subscribe topic in mPushCallbackTable success");

			if (mCtrlUDTClientLists.size() > 0 || mDataUDTClientLists.size() > 0) {

				mPushCallbackTable.get(mgrID).onCommandResult(
						SUBSCRIBE, SUCCESS);
			} else {
				mPushCallbackTable.get(mgrID).onCommandResult(
						SUBSCRIBE, ERROR_SUBSCRIBE);
				Log.w(TAG, "subscribe failed");
			}

		}

	}

	// Removes only the exact "mgrID::topic" key, and no result is reported.
	public void unsubscribe(int mgrID, String topic) {

		synchronized (mLock) {
			String key = mgrID + SPERATOR_2_COMMA + topic;
			mPushTopicList.remove(key);
			Log.i(TAG, "unsub topic in mPushCallbackTable success");
		}

	}

	// Subscriptions of this id stay in mPushTopicList. Topics they match still select this id, and
	// handleData then returns -1.
	public void unregisterMilinkOperationCallback(int mgrID) {
		synchronized (mLock) {
			mPushCallbackTable.remove(Integer.valueOf(mgrID));
			Log.i(TAG, "Remove call back success");
		}
	}

	// Post-increment: the first call returns 0, the next 1, and so on, with no reset.
	public int getMilinkOperationManagerID() {
		synchronized (mLock) {
			Log.i(TAG, "getMilinkOperationManagerID, mMgrIDIndex = " + mMgrIDIndex);
			return mMgrIDIndex++;
		}
	}



	// Listener for one manager id. onReceiveMessage receives the incoming control flag in isRaw.
	// onCommandResult receives REGISTER, SUBSCRIBE or PUBLISH with a SUCCESS, ACK or error result.
	public interface MilinkOperationListener {
		public void onReceiveMessage(String topic, boolean isRaw, byte[] data);

		public void onCommandResult(int CMD, int result);
	}
}
