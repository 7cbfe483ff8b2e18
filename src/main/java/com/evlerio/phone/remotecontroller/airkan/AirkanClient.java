/*
 * Declares the client contract for driving remote devices: lifecycle, discovery and device
 * selection, connection state, UDT connection managers, and pointer and command sending. It also
 * declares listener interfaces for device lists, selection, status changes, connection events and
 * integer codes. ClientBinder wraps an implementation so that a component bound in the same
 * process can get it back.
 */
package com.evlerio.phone.remotecontroller.airkan;

import android.os.Binder;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.connection.DeviceManager;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTOperationClientManager;

import java.util.List;

public interface AirkanClient {
	
	public void start2();
	public void release();
	public void sendPointer(int action, int arg);
	
	public DeviceManager getDeviceManager();
	public RemoteControlManager getConnection();

	public UDTClientManager getUdtManager();	
	public void registerUdtListener(UDTClientManagerImpl.UdtConnectListener listener);
	public void unregisterUdtListener(UDTClientManagerImpl.UdtConnectListener listener);
	
	public boolean isReady();
	public List<ParcelDeviceData> getAvailableDevices();
	public String getDeviceName();
	public String getDeviceExtra();
	public int getStatusCode();
	public int getOperatorCode();
	public void setDiscoveryEnabled(boolean enabled);
	
	public void setDeviceActive(String deviceName, boolean auto);
	
	public void setDeviceEnabled(String deviceName, boolean enabled);
	
	public void setDeviceSelected(String deviceName, boolean auto);

	public UDTOperationClientManager getOperationManager(int index);
    
    /**
     * Receives the full device list on each change; registered and removed through
     * addConnectionListener and removeConnectionListener.
     */
    public interface DeviceListListener {
        void onDeviceListChanged(List<ParcelDeviceData> devices);
    }
    public void addConnectionListener(DeviceListListener l);
    public void removeConnectionListener(DeviceListListener l);
    
    /**
     * onDeviceSelected reports one device and onDeviceListUpdated the whole list; registered
     * through addDeviceListener.
     */
    public interface DeviceSelectionListener {
        void onDeviceSelected(ParcelDeviceData device);
        
        void onDeviceListUpdated(List<ParcelDeviceData> devices);
    }
    public void addDeviceListener(DeviceSelectionListener l);
    public void removeDeviceListener(DeviceSelectionListener l);

    /**
     * Takes the same listener type as registerUdtListener and unregisterUdtListener.
     */
    public void removeUdtListener(UDTClientManagerImpl.UdtConnectListener udtConnectListener);
    public void addUdtConnectListener(UDTClientManagerImpl.UdtConnectListener udtConnectListener);

    /**
     * Holds the client given at construction and returns that same reference from getClient, for a
     * component that binds within the same process.
     */
    public class ClientBinder extends Binder {
        AirkanClient client;

        public ClientBinder(AirkanClient client) {
            this.client = client;
        }

        public AirkanClient getClient() {
            return client;
        }
    }

    public boolean isConnected();
    public ParcelDeviceData getSelectedDevice();
    
    /**
     * onDeviceStatusChanged carries the old and new status codes with an active flag;
     * onDeviceUpdate carries only the device.
     */
    public interface DeviceUpdateCallback {
    	public void onDeviceStatusChanged(ParcelDeviceData device, int oldstatus,
    										int newstatus, boolean active);
    	public void onDeviceUpdate(ParcelDeviceData device);
    }
    public void addDeviceCallback(DeviceUpdateCallback l);
    public void removeDeviceCallback(DeviceUpdateCallback l);

    public void refresh();

    /**
     * Carries no data; registered through addConnectCallback.
     */
    public interface SimpleCallback {
        void onEvent();
    }
    public void addConnectCallback(SimpleCallback l);

    public List<ParcelDeviceData> getConnectedDevices();

	public void addVideoEventListener(RemoteControlManager.VideoEventListener videoEventListener);
	public void removeVideoEventListener(RemoteControlManager.VideoEventListener videoEventListener);
	public void removeIntListener(IntCallback l);
	public void addIntListener(IntCallback l);
	
	public void sendCommand(String packageName, long extraInt, int extraInt2,
			int what, String extraText);
	
	/**
	 * Delivers a single integer code to listeners added with addIntListener.
	 */
	public interface IntCallback {
	    void onCode(int code);
	}
}
