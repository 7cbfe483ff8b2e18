/*
 * Binds to the local AirkanService, attaches any listeners that are set to the AirkanClient it
 * returns, and offers topic-based subscribe and send through the client's UDT operation manager.
 * Call start first. When onServiceConnected fires, onServiceReady attaches the listeners, pushes
 * the client's current state to them, gets the operation manager and forwards its messages to the
 * MilinkMessageListener. Until then subscribe and sendRequest do nothing because mMgr is still
 * null. Connection events are checked again on the handler's thread, and finalize undoes the
 * registrations and unbinds.
 */
package com.xiaomi.mitv.phone.remotecontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.evlerio.phone.remotecontroller.airkan.AirkanService;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.xiaomi.milink.udt.api.UdtConnection;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTOperationClientManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTOperationClientManagerImpl;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class MilinkOperationManager {
	
	private static int STATE_CODE_NEG1 = -1;
	private static int STATE_CODE_0 = 0;
	private static int STATE_CODE_1 = 1;
	private static int STATE_CODE_2 = 2;
	private static int STATE_CODE_3 = 3;
	private static int STATE_CODE_4 = 4;
	private static int STATE_CODE_5 = 5;
	private static int STATE_CODE_6 = 6;
	private static int STATE_CODE_7 = 7;
	private static int STATE_CODE_8 = 8;
	
	private static int STATE_CODE_DEFAULT = STATE_CODE_0;	
	
	public interface ServiceReadyListener {
		public abstract void onServiceReady();
	}
	
	/**
	 * Both callbacks receive the operation manager's values unchanged, through the wrapper
	 * registered in onServiceReady.
	 */
	public interface MilinkMessageListener{
		public abstract void onReceiveMessage(String topic, boolean statusResult, byte[] statusBytes);
		public abstract void onCommandResult(int outcode, int errcode);
		
	}
	
	private AirkanClient.IntCallback airkanCallback;
	private AirkanClient.DeviceListListener airkanStatusListener;
	private AirkanClient.DeviceSelectionListener airkanDataListener;
	private UDTClientManagerImpl.UdtConnectListener connectListener;
	private AirkanClient.DeviceUpdateCallback airkanEventListener;
	private MdnsExtraData extraData;
	
	private AirkanClient airkanClient;
	/**
	 * The cast to AirkanClient.ClientBinder requires the service to return that in-process binder
	 * type.
	 */
	class AirkanClientConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(logTag, "onServiceConnected");

			AirkanClient.ClientBinder airkanBinder = (AirkanClient.ClientBinder) service;
			airkanClient = airkanBinder.getClient();
			
			// The flag is set before the wiring, and readyListener is called only after
			// onServiceReady has tried to get mMgr, so from there on subscribe and sendRequest
			// work whenever the client supplied a manager.
			serviceBound.set(true);
			onServiceReady();
			Log.i(logTag, "end bind airkan service,  " + System.currentTimeMillis());
			if (readyListener != null)
				readyListener.onServiceReady();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(logTag, "onServiceDisconnected!");
			// Clearing the client makes pause, setConnectListener and onConnectChanged skip it;
			// mMgr and mMgrID keep their old values.
			serviceBound.set(false);
			airkanClient = null;
		}
	}
	
	/**
	 * Every video event, success or failure, only triggers a new check of the connection state.
	 */
	private RemoteControlManager.VideoEventListener airkanStateListener = new RemoteControlManager.VideoEventListener() {

		@Override
		public void onError(String message) {
			onConnectChanged();
			Log.w(logTag, message);
		}

		@Override
		public void onAuthSuccess() {
			onConnectChanged();
		}

		@Override
		public void onAuthFailure() {
			onConnectChanged();
		}
		
	};
	
	private AirkanClientConnection mServiceConnection = new AirkanClientConnection();
	
	/**
	 * Stops start from binding twice and finalize from unbinding when nothing is bound.
	 */
	private volatile AtomicBoolean serviceBound = new AtomicBoolean(false);
	/**
	 * Last result seen by onConnectChanged; the first disconnected result clears firstCheck.
	 */
	private boolean rcConnected = false;
	
	/**
	 * Created on the constructing thread, so posted Runnables run on that thread's Looper.
	 */
	private Handler handler = new Handler();
	private boolean firstCheck = true;
	private String logTag = "MilinkOperationManager";
	private Context context = null;
	private ServiceReadyListener readyListener = null;
	private MilinkMessageListener messageListener = null;
	
	/**
	 * Sent in the bind extras and used again to request this app's operation manager.
	 */
	private int appId = 1027;
	
	/**
	 * Both are set in onServiceReady; mMgrID identifies this client in every subscribe, send,
	 * register and unregister call.
	 */
	private UDTOperationClientManager mMgr = null;
	private int mMgrID = -1;

	/**
	 * Binding is asynchronous and happens only if not already bound. The extras carry
	 * support_binder (false here), appID and a JSON string with a clientid field.
	 */
	public void start(Context ctx, ServiceReadyListener readyListener, MilinkMessageListener messageListener) {
		context = ctx;
		this.readyListener = readyListener;
		this.messageListener = messageListener;
		extraData = new MdnsExtraData();
		if (!serviceBound.get()) {
			Intent serviceIntent = new Intent();
			if (supportsBinder()) {
				serviceIntent.setClass(context, AirkanService.class);
			} else {
				serviceIntent.setClass(context, AirkanService.class);
			}

			Bundle bundle = new Bundle();
			bundle.putBoolean("support_binder", supportsBinder());
			bundle.putInt("appID", appId);
			JSONObject extra = new JSONObject();
			try {
				extra.put("clientid", "YOUR_CLIENT_ID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			bundle.putString("extra", extra.toString());
			serviceIntent.putExtras(bundle);
			Log.i(logTag, "start bind airkan service,  " + System.currentTimeMillis());
			context.bindService(serviceIntent, mServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}
	
	public void subscribe(String topic)
	{
		if (mMgr != null)
		{
			mMgr.subscribe(mMgrID, topic);
		}
	}
	
	/**
	 * Logs the array reference, not its contents. Like subscribe, this does nothing until mMgr
	 * exists.
	 */
	public void sendRequest(String topic, byte[] data) 
	{
		Log.i(logTag, "sendRequest " + data + " topic=" + topic);
		if (mMgr != null)
		{
			mMgr.sendControl(mMgrID, topic, data);
		}
	}
	
	@Override
	public void finalize() {
		Log.i(logTag, "onDestroy");

		if (airkanClient != null) {
			airkanClient.removeVideoEventListener(airkanStateListener);
			if (airkanCallback != null) {
				airkanClient.removeIntListener(airkanCallback);
			}

			if (airkanStatusListener != null) {
				airkanClient.removeConnectionListener(airkanStatusListener);
			}

			if (airkanDataListener != null) {
				airkanClient.removeDeviceListener(airkanDataListener);
			}

			if (connectListener != null) {
				airkanClient.removeUdtListener(connectListener);
			}

			if (airkanEventListener != null) {
				airkanClient.removeDeviceCallback(airkanEventListener);
			}
		}
		
		if (mMgr != null ) {
			mMgr.unregisterMilinkOperationCallback(mMgrID);
		}

		// Unbinding only while bound keeps unbindService from rejecting a connection that is not
		// registered.
		if (serviceBound.get()) {
			context.unbindService(mServiceConnection);
			serviceBound.set(false);
			airkanClient = null;
			Log.i(logTag, "unbindServices");
		}
	}
	
	public void pause() {
		if (airkanClient != null) {
			airkanClient.start2();
		}
	}

	/**
	 * Attaches the listener at once if a client is present; otherwise onServiceReady attaches it
	 * after binding.
	 */
	public void setConnectListener(UDTClientManagerImpl.UdtConnectListener listener) {
		connectListener = listener;
		if (airkanClient != null && connectListener != null) {
			airkanClient.registerUdtListener(connectListener);
		}
	}

	public boolean supportsBinder() {
		return false;
	}

	/**
	 * should be called when serviceConnection invoked
	 */
	private void onServiceReady() {
		Log.d(logTag, "onServiceReady");

		// Each listener is attached and then given the client's current state, so it does not wait
		// for the next change. An operator code of -1 is not passed on.
		if (airkanCallback != null) {
			airkanClient.addIntListener(airkanCallback);
			if (airkanClient.getOperatorCode() != -1) {
				airkanCallback.onCode(airkanClient.getOperatorCode());
			}
		}

		if (airkanStatusListener != null) {
			airkanClient.addConnectionListener(airkanStatusListener);
			airkanStatusListener.onDeviceListChanged(airkanClient
					.getAvailableDevices());
		}

		if (airkanDataListener != null) {
			airkanClient.addDeviceListener(airkanDataListener);
			airkanDataListener.onDeviceListUpdated(airkanClient
					.getAvailableDevices());
		}

		if (connectListener != null) {
			airkanClient.registerUdtListener(connectListener);
		}

		if (airkanEventListener != null) {
			airkanClient.addDeviceCallback(airkanEventListener);
		}

		airkanClient.addVideoEventListener(airkanStateListener);
		
		// The forwarding callback is registered only when a messageListener was passed to start.
		mMgr = airkanClient.getOperationManager(appId);
		if (mMgr != null)
		{
			mMgrID = mMgr.getMilinkOperationManagerID();
			Log.d(logTag, "mMgrID = " + mMgrID);
			if (messageListener != null)
			{
				mMgr.registerCallback(mMgrID, new UDTOperationClientManagerImpl.MilinkOperationListener() {
					@Override
					public void onReceiveMessage(String topic, boolean statusResult, byte[] statusBytes) {
						messageListener.onReceiveMessage(topic, statusResult, statusBytes);
					}
					
					@Override
					public void onCommandResult(int outcode, int errcode) {
						messageListener.onCommandResult(outcode, errcode);
					}
				});
			}
		}
		
		// Reports each open data connection and then each control connection as connected, so
		// connectListener also learns of channels opened before binding.
		notifyDataClients();

		notifyControlClients();
	}

	/**
	 * Calls onStatusChanged(true, true, channelId) once for each non-null control connection;
	 * nothing is sent without a client, a UDT manager or a connectListener.
	 */
	private void notifyControlClients() {
		if (airkanClient != null && airkanClient.getUdtManager() != null) {
			Collection<UdtConnection> controlConnections = airkanClient
					.getUdtManager().getConnectCtrlUdtClients();
			for (UdtConnection connection : controlConnections) {
				if (connection != null && connectListener != null) {
					connectListener.onStatusChanged(true, true,
							connection.getChannelId());
				}
			}
		}
	}

	private void notifyDataClients() {
		if (airkanClient != null && airkanClient.getUdtManager() != null) {
			Collection<UdtConnection> dataConnections = airkanClient
					.getUdtManager().getConnectDataUdtClients();
			for (UdtConnection connection : dataConnections) {
				if (connection != null && connectListener != null) {
					connectListener.onStatusChanged(true, true,
							connection.getChannelId());
				}
			}
		}

	}

	/**
	 * On the handler thread, a connected client sets rcConnected. A disconnected one clears it
	 * only if it was set or this is the first check. Nothing changes unless readyListener was
	 * passed to start.
	 */
	private void onConnectChanged() {
		Log.d(logTag, "onConnectChanged");
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (airkanClient != null && readyListener != null) {
					Log.i(logTag, "isConnectting() :" + airkanClient.isConnected() + ",mCurrentRCConnected:"+rcConnected);
					if (airkanClient.isConnected()) {
						rcConnected = true;
					} else if (rcConnected || firstCheck) {
						firstCheck = false;
						rcConnected = false;
					}
				}
			}
		});
	}
}
