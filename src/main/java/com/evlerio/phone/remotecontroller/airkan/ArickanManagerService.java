/*
 * Runs a bound Android service that finds remote devices through DeviceManager, connects and
 * authenticates to one through RemoteControlManager, and keeps retrying after failures.
 * DeviceListenerAdapter forwards discovery callbacks to the registered listeners. It also
 * auto-connects to the first device reported while nothing is connected, and posts message 1 so
 * the handler can update the `devices` list. Authentication callbacks go to onConnectSuccess or
 * onConnectFailed. A failure posts message 3, which runs reconnect to pick a device and call
 * connect again until the attempt count passes 15. On success, UDT connections are opened to the
 * device address and a coordinate-mapping matrix is built from the remote screen size.
 */
package com.evlerio.phone.remotecontroller.airkan;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.MdnsExtraData;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArickanManagerService extends Service {
    private static final String tag = ArickanManagerService.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of the service; it becomes true only in
     * onConnectSuccess with a non-null device, and false only in onConnectFailed.
     */
    private static boolean connected = false;
    private RemoteControlManager connection;
    private UDTClientManager udtManager;
    
    /**
     * ManagerBinder declares no members, so a bound client receives only this empty Binder.
     */
    private final IBinder binder = new ManagerBinder();
    private MdnsExtraData screenInfo;
    /**
     * Stays null when the remote and local screen sizes match as compared in updateScreenMatrix.
     */
    private Matrix screenMatrix;
    
	// data for devices 
    private ConnectStateHolder connectState;
    /**
     * Copied from connectState.device on authentication success and cleared on failure;
     * onConnectFailed notifies listeners only while this is non-null.
     */
    private ParcelDeviceData currentDevice;
    /**
     * Kept up to date by handler message 1, but reconnect replaces the whole list with a fresh
     * queryDevices result.
     */
    private List<ParcelDeviceData> devices;
    private List<DeviceManager.DeviceListener> deviceListeners;
    private List<RemoteControlManager.VideoEventListener> connectionListeners;    
    private DeviceManager deviceManager;
    
    // message 3: reconnect, message 1: device added (arg1 > 0) or removed
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(tag, "service handleMessage called!,what :" + msg.what);
            if (msg.what == 3) {
                reconnect();
            } else if (msg.what == 1) {
                ParcelDeviceData device = (ParcelDeviceData) msg.obj;
                boolean isAdd = msg.arg1 > 0;
                updateDeviceList(device,isAdd);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(tag, "onBind");
        return binder;
    }
    
    public class ManagerBinder extends Binder {
    	
    }
    
    @Override
    public void onDestroy() {
    	Log.i(tag, "onDestroy");
    	// UDT cleanup runs before disconnect, which can itself call onConnectFailed and queue a
    	// reconnect message.
    	udtManager.onActivityDestroy();
    	disconnect();
    	deviceManager.disconnect();
    }

    @Override
    public void onCreate() {
        Log.i(tag, "onCreate");
        
        devices = new ArrayList<ParcelDeviceData>();
        screenInfo = new MdnsExtraData();
        DeviceManager.DeviceListener deviceListener = new DeviceListenerAdapter();
        // deviceManager must exist before the RemoteControlManager below, which receives it as a
        // constructor argument.
        deviceManager = new DeviceManager(this, deviceListener);
        deviceManager.bindService();
        ServiceConnectionCallback connectCallack = new ServiceConnectionCallback();        
        connection = new RemoteControlManager(tag, getPackageName(), deviceManager);
        connection.setVideoListener(connectCallack);
        
        deviceListeners = new ArrayList<DeviceManager.DeviceListener>();
        connectionListeners = new ArrayList<RemoteControlManager.VideoEventListener>();

        udtManager = new UDTClientManager(this);
        udtManager.onActivityCreate();
        // Created last, yet onConnectSuccess and reconnect read it, so those paths assume onCreate
        // has finished.
        connectState = new ConnectStateHolder();
    }

	class DeviceListenerAdapter implements DeviceManager.DeviceListener {

		@Override
		public void onDeviceAddedToList(ParcelDeviceData device) {
			Log.i(tag, "device added "+device.name);
			Iterator<DeviceManager.DeviceListener> iterable = deviceListeners.iterator();
			while (iterable.hasNext()) {
				DeviceManager.DeviceListener listener = (DeviceManager.DeviceListener) iterable.next();
				listener.onDeviceAddedToList(device);
			}
			
			// connect is issued before setSelectedDevice records the device, and onConnectSuccess
			// reads connectState.device, so the record has to be in place before the success
			// callback arrives.
			if (!connected) {
                connect(device.name);
                setSelectedDevice(device);
            }
			
			// arg1 of 1 makes handleMessage call updateDeviceList with isAdd true on the handler's
			// thread instead of the listener's thread.
			Message msg = Message.obtain();
            msg.obj = device;
            msg.arg1 = 1;
            msg.what = 1;
            handler.sendMessage(msg);
            
		}

		@Override
		public void onDeviceRemovedFromList(ParcelDeviceData device) {
			Log.i(tag, "device removed:" + device.name);
			Iterator<DeviceManager.DeviceListener> iterable = deviceListeners.iterator();
			while (iterable.hasNext()) {
				DeviceManager.DeviceListener listener = (DeviceManager.DeviceListener) iterable.next();
				listener.onDeviceRemovedFromList(device);
			}
			Message msg = Message.obtain();

            msg.obj = device;
            // Any arg1 that is not positive means removal; -1 makes isAdd false.
            msg.arg1 = -1;
            msg.what = 1;
            handler.sendMessage(msg);
		}

		@Override
		public void onDeviceUpdated(ParcelDeviceData device) {
			
		}

		@Override
		public void onOpened() {
			Log.i(tag, "device opened");
			Iterator<DeviceManager.DeviceListener> iterable = deviceListeners.iterator();
			while (iterable.hasNext()) {
				DeviceManager.DeviceListener listener = (DeviceManager.DeviceListener) iterable.next();
				listener.onOpened();
			}
		}

		@Override
		public void onStatusChanged2(int olds) {			
		}

		@Override
		public void onDeviceOffline(ParcelDeviceData device) {
			
		}

		@Override
		public void onBinderChanged(ParcelDeviceData device) {
			
		}

		@Override
		public void onWolDeviceAdded(ParcelDeviceData arg0) {
			
		}

		@Override
		public void onWolDeviceRemoved(ParcelDeviceData arg0) {
		}

		@Override
		public boolean isReady() {
			// Always reports not ready.
			return false;
		}

		@Override
		public void onMessageReceived(String arg0, String arg1, int arg2) {			
		}
	}
    
	class ServiceConnectionCallback implements RemoteControlManager.VideoEventListener {

		@Override
		public void onAuthSuccess() {
			onConnectSuccess();			
		}

		@Override
		public void onAuthFailure() {
			onConnectFailed();
		}

		/**
		 * onConnectFailed runs first, so listeners may get onAuthFailure before this onError.
		 */
		@Override
		public void onError(String error) {
			Log.e(tag, "on error : " + error);
			onConnectFailed();
			
			Iterator<RemoteControlManager.VideoEventListener> iterable = connectionListeners.iterator();
			while (iterable.hasNext()) {
				RemoteControlManager.VideoEventListener listener = (RemoteControlManager.VideoEventListener) iterable.next();
				listener.onError(error);
			}
		}	
	}

    /**
     * A query AirkanException is only printed, and whatever was collected is returned. Nulls are
     * dropped, and duplicates are removed with ParcelDeviceData equality, so [A, null, A, B]
     * yields [A, B].
     */
    public List<ParcelDeviceData> queryDevices() {
        Log.i(tag, "queryAirkanDevices called");
        List<ParcelDeviceData> deviceList = new ArrayList<ParcelDeviceData>();
        List<ParcelDeviceData> foundDevices = new ArrayList<ParcelDeviceData>();
        try {
        	deviceManager.queryDevices(foundDevices);
        } catch (AirkanException e) {
            e.printStackTrace();
        }
        StringBuilder devicesLog = new StringBuilder();
        Iterator<ParcelDeviceData> iterable = foundDevices.iterator();
        while (iterable.hasNext()) {
			ParcelDeviceData parcelDeviceData = (ParcelDeviceData) iterable.next();
			if (parcelDeviceData != null && !deviceList.contains(parcelDeviceData)) {
                deviceList.add(parcelDeviceData);
                devicesLog.append(parcelDeviceData.name).append(",");
            }
		}
        
        Log.i(tag, "query device:" + devicesLog.toString());
        return deviceList;
    }

    public void disconnect() {
        Log.i(tag, "disconnected");
        try {
            connection.disconnect();
        } catch (AirkanException e) {
            // A failed disconnect is handled like a lost connection, which also schedules a
            // reconnect.
            onConnectFailed();
            e.printStackTrace();
        }

    }
    
    public void connect(String name) {
        Log.e(tag, "connect to device : " + name);
        try {
            // Drops any queued reconnect so that it cannot start a second attempt while this one
            // is pending.
            handler.removeMessages(3);
            connection.connectAndAuthenticate(name);
        } catch (AirkanException e) {
            onConnectFailed();
            e.printStackTrace();
        }
    }
    
    /**
     * Only records the chosen device; currentDevice picks it up when authentication succeeds.
     */
    public void setSelectedDevice(ParcelDeviceData device) {
        Log.i(tag,"setSelectedParcelDeviceData called ");
        connectState.device = device;
    }
    
    /**
     * The remote size is parsed from currentDevice.url and the local size from the default
     * display. remoteH holds the reported width and remoteW the reported height, and localW/localH
     * take the local height and width. With a 1080x1920 phone and a remote reporting 1920 wide by
     * 1080 high, remoteW 1080 equals widthPixels and remoteH 1920 equals heightPixels, so no
     * matrix is built.
     */
    private void updateScreenMatrix() {
    	if (currentDevice != null) {
    		// This local variable shadows the field, so the parsed data never reaches the
    		// screenInfo field.
    		MdnsExtraData screenInfo = new MdnsExtraData();
    		screenInfo.parseExtraData(currentDevice.url);
    		Log.i(tag, "extraText="+currentDevice.url);
    		
    		int remoteH = screenInfo.getScreenWidth();
    		int remoteW = screenInfo.getScreenHeight();
    		
    		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    		Display display = wm.getDefaultDisplay();
    		DisplayMetrics metrics = new DisplayMetrics();
    		display.getMetrics(metrics);
    		int localW = metrics.heightPixels;
    		int localH = metrics.widthPixels;
    		Log.i(tag, "local screen="+metrics.widthPixels+"x"+metrics.heightPixels+
    				", remote screen="+remoteW+"x"+remoteH);
    		
    		if ((remoteW == metrics.widthPixels) && (remoteH == metrics.heightPixels)) {
    			screenMatrix = null;
    		} else {
    			// Otherwise the matrix moves the local centre to the origin, rotates by -90
    			// degrees, and moves the result back using the swapped half-dimensions. It then
    			// scales each axis by a remote-to-local ratio. The half sizes use integer division
    			// before the negation takes effect.
    			float scaleX = remoteW / (float) localW;
    			float scaleY = remoteH / (float) localH;
    			screenMatrix = new Matrix();
    			screenMatrix.preTranslate(-metrics.widthPixels / 2, -metrics.heightPixels / 2);
    			screenMatrix.postRotate(-90);  			
    			screenMatrix.postTranslate(metrics.heightPixels / 2, metrics.widthPixels / 2);
    			screenMatrix.postScale(scaleX, scaleY);
    		}
    	}
    }
    
    /**
     * Matching uses trimmed names. An add is skipped if an entry with that name exists, and a
     * removal deletes only the first entry with that name.
     */
    private void updateDeviceList(ParcelDeviceData device, boolean isAdd) {
        Log.i(tag, "changeDevice called,isadd :" + isAdd);
        if (isAdd) {
            boolean isFound = false;
            Iterator<ParcelDeviceData> iterable = devices.iterator();
            while (iterable.hasNext()) {
				ParcelDeviceData oldDevice = (ParcelDeviceData) iterable.next();
				if (device != null && oldDevice != null) {
                    
                    if (device.name.trim().equals(oldDevice.name.trim())) {
                        isFound = true;
                        break;
                    }
                }
			}
            if (!isFound) {
            	devices.add(device);
            }
        } else {
            boolean isFound = false;
            int count = 0;
            // count is the 1-based position of the match; for [A, B, C], removing B stops with
            // count 2 and removes index 1.
            for (ParcelDeviceData oldDevice : devices) {
                count++;
                if (device != null && oldDevice != null) {
                    if (device.name.trim().equals(oldDevice.name.trim())) {
                        isFound = true;
                        break;
                    }
                }
            }
            if (isFound) {
                devices.remove(count - 1);
            }
        }
    }
    
    /**
     * Resets the retry count to 1 and cancels any queued reconnect. If no device was selected,
     * nothing else happens and connected stays false.
     */
    private void onConnectSuccess() {
    	Log.i(tag, "connectSuccess");
        currentDevice = connectState.device;
        handler.removeMessages(3);
        connectState.count = 1;
        
        if (currentDevice != null) {
            Log.i(tag, "onConnected:" + currentDevice.name);
            connected = true;
            
            // Old UDT connections are dropped before new ones are opened to the newly
            // authenticated device's address.
            udtManager.removeCurrentConnections();
            udtManager.createConnections(currentDevice.address);
            
            for (RemoteControlManager.VideoEventListener listener : connectionListeners) {
                listener.onAuthSuccess();
            }
            
            updateScreenMatrix();
        }
    }
    
    private void onConnectFailed() {
        Log.i(tag, "connectFailed called");
        if (currentDevice != null) {
            Log.i(tag, "onDisconnected:" + currentDevice.name);
            udtManager.removeCurrentConnections();
            connected = false;
            currentDevice = null;
            
            for (RemoteControlManager.VideoEventListener listener : connectionListeners) {
                listener.onAuthFailure();
            }
        }
        
        // A reconnect is queued on every failure, even with no current device; removing pending
        // ones first keeps at most one queued.
        Message msg = Message.obtain();
        msg.what = 3;
        handler.removeMessages(3);
        handler.sendMessage(msg);
    }
    
    /**
     * Each call increments connectState.count and connects only while it is at most 15. After a
     * success resets it to 1, failures retry the same device at counts 2, 3 and 4. From then on
     * count exceeds 3, so each call switches to the first device whose exact name differs from the
     * last pick. With A and B found, attempts alternate between them. The chain ends when no
     * connect is made, because only a failed connect queues the next call.
     */
    private void reconnect() {
        Log.i(tag, "reconnect,is connect :" + connected + ",count :" + connectState.count);
        if (!connected) {
            final ParcelDeviceData lastPicked = connectState.device;
            ParcelDeviceData picked = lastPicked;
            devices = queryDevices();
            if ((!isDeviceValid(lastPicked)
                    || connectState.count > 3)
                    && devices != null && devices.size() > 0) {
                // With no previous choice, the first queried device is used; if the query found
                // nothing, picked stays as it was.
                if (lastPicked == null) {
                    picked = devices.get(0);
                } else {
                    Iterator<ParcelDeviceData> iterator = devices.iterator();                  
                    while (iterator.hasNext()) {
						ParcelDeviceData device = (ParcelDeviceData) iterator.next();
						if (device != null && !device.name.equals(lastPicked.name)) {
                            picked = device;
                            break;
                        }
					}
                }
            }
            if (picked == connectState.device) {
                connectState.count++;
            } else {
                connectState.device = picked;
                connectState.count++;
            }
            if ((connectState.count <= 15) && (picked != null)) {
                connect(picked.name);
                Log.i(tag, "reconnect : " + picked.name + ",time :" + connectState.count);
            }
        }
    }
    
    /**
     * True only for a non-null device whose trimmed name matches an entry in the current devices
     * list; an empty or null list gives false.
     */
    boolean isDeviceValid(ParcelDeviceData device) {
        Log.i(tag, "validDevice is called");
        boolean isFind = false;
        if (device == null) {
            Log.i(tag, "device is null");
        } else {
            if ((devices != null) && (devices.size() > 0)) {
                Iterator<ParcelDeviceData> iterator = devices.iterator();
                while (iterator.hasNext()) {
					ParcelDeviceData providedDevice = (ParcelDeviceData) iterator.next();
					Log.i(tag, "data name :" + providedDevice.name);
                    if (providedDevice != null && providedDevice.name.trim().equals(device.name.trim())) {
                        isFind = true;
                        break;
                    }
				}
            }
            Log.i(tag, "device :" + device.name + ",isfind :" + isFind);
        }
        return isFind;
    }
    
    /**
     * Holds the device chosen for the current or next attempt, and an attempt counter that starts
     * at 1 and is reset to 1 on success.
     */
    private class ConnectStateHolder {
        ParcelDeviceData device;
        int count = 1;
    }
}
