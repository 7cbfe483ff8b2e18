/*
 * Keeps a local service advertisement and a set of subscribed service types alive in JmDNS across
 * network changes. start() fills in the service record, registers broadcast receivers and starts a
 * looper thread whose handler runs start, reset and stop of the JmDnsThread one at a time, each
 * under the lock. After a successful start, the service record, the device-registry services and
 * the subscribed types are all registered again. Ethernet or Wi-Fi connect broadcasts reset the
 * thread, screen-on starts a periodic connectivity check, and a device-name broadcast republishes
 * the record. stop() needs the handler that start()'s thread creates.
 */
package com.xiaomi.milink.discover.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evlerio.airkan.common.DeviceRegistry;
import com.evlerio.airkan.common.ServiceInfo;
import com.xiaomi.milink.discover.aidl.IUDTDiscoverCallback;
import com.xiaomi.milink.udt.config.UdtAddressHelper;

import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DiscoverController {
	private static final String TAG = DiscoverController.class.getName();
	private final Context context;
	
	private Map<Integer, IUDTDiscoverCallback> callbacks = new Hashtable<Integer, IUDTDiscoverCallback>();
	/**
	 * Its values are joined into the "feature=" TXT entry; while it is empty, refreshMiLinkService
	 * advertises nothing.
	 */
	private Map<Integer, String> callbackNames = new Hashtable<Integer, String>();
	/**
	 * After each publish, refreshMiLinkService replaces this with a copy of the record just
	 * registered, so the next refresh unregisters exactly that record.
	 */
	private ServiceInfo baseServiceInfo = new ServiceInfo();  //注册到MiLink的原始服务，不带feature的服务
	private ServiceInfo serviceInfo = new ServiceInfo();  //注册到MiLink的最终服务，带刚兴趣的服务
	/**
	 * Keyed by service type; found services are routed here by service.host, and each entry is
	 * subscribed again by getName() on every restart.
	 */
	private Map<String, ListenManager> listeners = new Hashtable<String, ListenManager>();

	/**
	 * Replayed in full to the JmDnsThread on every successful start or reset.
	 */
	private DeviceRegistry registeredServices = new DeviceRegistry();
	
	private JmDnsThread jmDnsThread = null;
	
	/**
	 * Built once by initServiceInfo; each refresh copies it into serviceInfo.type before the
	 * feature entry is appended.
	 */
	private String txtData = "";

	private TimerTask checkTask = null;
	private Timer checkTimer = null;
	
	private Handler handler = null;
	
	/**
	 * Zero-length array used only as a monitor, so that start, reset and stop of the JmDnsThread
	 * never overlap.
	 */
	private byte[] lock = new byte[0];
	
	
	private BroadcastReceiver ethReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context ctx, Intent intent)
		{
			Log.i(TAG, "Receive eth broadcast");
			
			// Only an eth_state extra of 1 resets JmDNS; a missing extra reads as -1 and is
			// ignored like any other value.
			if (1 == intent.getIntExtra("eth_state", -1))
			{
				Log.w(TAG, "Eth network connected, reset JmDNS");
				postResetJmDns();
			}
			else
			{
				Log.w(TAG, "State is not EVENT_INTERFACE_CONFIGURATION_SUCCEEDED, ignore!");
			}
		}
	};
	
	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		public void onReceive(Context ctx, Intent intent) {
			Log.d(TAG, "Receive wifi broadcast");
			
			NetworkInfo networkInfo = (NetworkInfo) intent
					.getParcelableExtra("networkInfo");
			// A disconnect and a missing extra both take the else branch, so only a connected
			// network causes a reset.
			if ((networkInfo != null) && (networkInfo.isConnected())) {
				Log.w(TAG, "Wifi network connected, reset JmDNS");
				postResetJmDns();
			}else{
				Log.w(TAG, "No network info in extra data, ignore!");
			}
		}
	};
	
	private BroadcastReceiver screenReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context ctx, Intent intent)
		{
			Log.i(TAG, "Receive screen on broadcast");
			
			if(intent.getAction().equals(Intent.ACTION_SCREEN_ON))
			{
				Log.i(TAG, "SCREEN ON, schedule the network check");
				// Each screen-on replaces any running check timer with a new one.
				scheduleNetworkCheck();
			}
			else 
			{
				Log.w(TAG, "State is not ACTION_SCREEN_ON, ignore!");
			}
		}
	};

	private BroadcastReceiver deviceNameReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context ctx, Intent intent)
		{
			Log.i(TAG, "Receive device name changed broadcast");
			
			if(intent.getAction().equals("com.evlerio.duokantv.DEVICE_NAME_CHANGED"))
			{
				Log.i(TAG, "Device name changed, refresh service");
				// Only serviceInfo gets the new name; baseServiceInfo still holds the old record,
				// so the refresh can unregister it first. The refresh is called directly on the
				// receiver's thread, not posted to the handler.
				serviceInfo.name = UdtAddressHelper.getDeviceName(context);
				refreshMiLinkService();
			}
			else 
			{
				Log.i(TAG, "Not device name chenged action, ignore!");
			}
		}
	};
	
	public DiscoverController(Context context){
		this.context = context;
	}
	

    /* 启动 Discover Service */
	public void start()
	{
		initServiceInfo();
		registerReceivers();
		
		new Thread(new Runnable() {
			public void run() {
				// The handler belongs to this thread's looper, so every post...JmDns runnable runs
				// here in posting order; the first start is queued only after the handler exists.
				Looper.prepare();
				handler = new Handler();			
				postStartJmDns();
				Looper.loop();
			}
		}).start();
	}

	/* 停止 Discover Service */
	public void stop() 
	{
		unregisterReceivers();
		cancelNetworkCheck();
		postStopJmDns();
		
		// Posted after the stop runnable, so the queue runs stopJmDns before the looper quits.
		handler.post(new Runnable() {
			public void run() {
				handler.getLooper().quit();
			}
		});
	}
		
	/* 注册 Service */
	public void registerService(ServiceInfo service)
	{
		// With no listener for this type, the stale subscription is dropped so the JmDnsThread
		// stops reporting it.
		ListenManager listenManager = listeners.get(service.host);
		if (listenManager != null) 
		{
			listenManager.onServiceAdded(service);
		}
		else
		{
			Log.e(TAG, service.host + " not in listen list, try to remove!");
			listeners.remove(service.host);
			if (jmDnsThread != null)
			{
				jmDnsThread.removeSubscribedService(service.host);
			}
			else
			{
				Log.e(TAG, "UDTJmDNSThread not available, no need post regist subscibed service");
			}
		}
	}
	
	/* 反注册 Service */
	public void unregisterService(ServiceInfo service)
	{
		ListenManager listenManager = listeners.get(service.host);
		if (listenManager != null) 
		{
			listenManager.onServiceRemoved(service);
		}
		else
		{
			Log.e(TAG, service.host + " not in listen list, try to remove!");
			listeners.remove(service.host);
			if (jmDnsThread != null)
			{
				jmDnsThread.removeSubscribedService(service.host);
			}
			else
			{
				Log.e(TAG, "UDTJmDNSThread not available, no need post remove subscibed service");
			}			
		}
	}
	
	/* 启动JmDNS 服务 */
	private void postStartJmDns()
	{
		// Before the looper thread has set the handler, the request is lost and only logged.
		if (handler != null) 
		{
			handler.post(new Runnable() {
				@Override
				public void run() 
				{
					Log.i(TAG, "Start JmDNS service");
					startJmDns();
					Log.i(TAG, "Start JmDNS service done");
				}
			});
		}
		else
		{
			Log.e(TAG, "Handler not ready, start JmDNS service failed!");
		}
	}
	
	/* 重置 JmDNS 服务 */
	private void postResetJmDns()
	{
		if (handler != null) 
		{
			handler.post(new Runnable() {
				@Override
				public void run() 
				{
					Log.i(TAG, "Reset JmDNS service");
					restartJmDns();
					Log.i(TAG, "Reset JmDNS service done");
				}
			});
		}
		else
		{
			Log.e(TAG, "Handler not ready, reset JmDNS service failed!");
		}
	}
	
	/* 停止 JmDNS 服务 */
	private void postStopJmDns()
	{
		if (handler != null) 
		{
			handler.post(new Runnable() {
				@Override
				public void run() 
				{
					Log.i(TAG, "Close JmDNS service");
					stopJmDns();
					Log.i(TAG, "Close JmDNS service done");
				}
			});
		}
		else
		{
			Log.e(TAG, "Handler not ready, close JmDNS service failed!");
		}
	}
	
	/* 同步启动 JmDNS 服务 */
	private void startJmDns() {
		// A new thread gets refreshed only if it reports running within the wait; an existing
		// thread is restarted in place and refreshed every time.
		synchronized(lock)
		{
			if (jmDnsThread == null) 
			{
				jmDnsThread = new JmDnsThread(this.context, this);
				jmDnsThread.start();
				if (!waitForJmDnsReady())
				{
					Log.e(TAG, "Timeout and JmDNS not initiated");
				}
				else
				{
					Log.i(TAG, "JmDNS service started");
					refreshMiLinkService();
					refreshRegisteredServices();
					refreshListenServices();				
				}			 
			}
			else 
			{
				jmDnsThread.restartJmDns();
				refreshMiLinkService();
				refreshRegisteredServices();
				refreshListenServices();
			}
		}
    }
	
	private void restartJmDns()
	{
		// Same steps as startJmDns; kept separate so resets log apart from starts.
		synchronized(lock)
		{
			if (jmDnsThread == null) 
			{
				jmDnsThread = new JmDnsThread(this.context, this);
				jmDnsThread.start();
				if (!waitForJmDnsReady())
				{
					Log.e(TAG, "Timeout and JmDNS not initiated");
				}
				else
				{
					Log.i(TAG, "JmDNS service started");
					refreshMiLinkService();
					refreshRegisteredServices();
					refreshListenServices();
				}			 
			}
			else 
			{
				jmDnsThread.restartJmDns();
				refreshMiLinkService();
				refreshRegisteredServices();
				refreshListenServices();				
			}
		}
	}
	
	/* 同步停止 JmDNS 服务 */
	private void stopJmDns() 
	{
		synchronized(lock)
		{
			if (jmDnsThread != null)
			{
				jmDnsThread.stopJmDns();
				try {
					// Joining before clearing the field makes sure the old thread has ended before
					// a later start creates a new one.
					jmDnsThread.join();
				} catch (Exception ex) {
					Log.e(TAG, "Exception: " + ex.toString());
				}
				jmDnsThread = null;
				Log.d(TAG, "JmDNS service stopped");
			}
			else
			{
				Log.d(TAG, "JmDNS service already stopped");
			}
		}
    }

	/* 等待 JmDNS 服务启动完成 */
	private boolean waitForJmDnsReady()
	{
		int count = 1;
		boolean res = true;
		
		// Polls every 100 ms. After the k-th sleep count equals k, so the first failing check is k
		// = 21, about 2.1 s. The method also returns true if the thread field becomes null.
		while ((jmDnsThread != null) && (!jmDnsThread.isRunning()))
		{
			try {
				Thread.sleep(100L);
			} catch (Exception ex) {
				Log.e(TAG, "Exception: " + ex.toString());
			}

			if (count > 20) 
			{
				res = false;
				break;
			}
			
			count++;
		}
		
		return res;
	}
	
	private void initServiceInfo() 
	{		
		//注册到MiLink的原始服务信息，不带feature
		serviceInfo.name = UdtAddressHelper.getDeviceName(this.context);
		// Fixed service type, TCP port 6093 and loopback address; the name comes from the device.
		serviceInfo.host = "_milink._tcp.local.";
		serviceInfo.port = 6093;
		serviceInfo.addresses = new String[] { "127.0.0.1" };

		baseServiceInfo.name = UdtAddressHelper.getDeviceName(this.context);
		baseServiceInfo.host = "_milink._tcp.local.";
		baseServiceInfo.port = 6093;
		baseServiceInfo.addresses = new String[] { "127.0.0.1" };

		//服务的TXT信息：mac、tcp、udp
		String macStr = "mac=" + UdtAddressHelper.getMacAddress();
		// TXT record format: each entry is preceded by one char whose code is the entry's length.
		// For example "tcp=6093" has 8 chars, so it is preceded by char 8.
		txtData = String.format("%c%s%c%s%c%s", Integer.valueOf(macStr
				.length()), macStr, Integer.valueOf("tcp=6093".length()), "tcp=6093", Integer
				.valueOf("udp=6094".length()), "udp=6094");
	}	
	
	private void refreshMiLinkService() 
	{
		if (jmDnsThread != null) 
		{
			//最终拟注册到MiLink上去的信息，带feature
			jmDnsThread.unregisterService(baseServiceInfo);		
			if (callbackNames.isEmpty())
			{
				Log.i(TAG, "No feature regist in MiLink service!");
				return;
			}
			else
			{
				serviceInfo.type = txtData;
				String featureStr = "feature=";
				// Hashtable value order is unspecified, so names are concatenated in no set order.
				// For example, "a" and "bc" give "feature=abc" or "feature=bca", 11 chars either
				// way.
				for (String name : callbackNames.values())
				{
					featureStr += name;
				}
				
				serviceInfo.type += String.format("%c%s", featureStr.length(), featureStr);  
			}

			// A copy, not a reference, so later changes to serviceInfo (such as a rename) don't
			// change what the next refresh unregisters.
			baseServiceInfo = new ServiceInfo();
			baseServiceInfo.name = new String(serviceInfo.name);
			baseServiceInfo.host = new String(serviceInfo.host);
			baseServiceInfo.port = serviceInfo.port;
			baseServiceInfo.addresses = new String[] { "127.0.0.1" };
			baseServiceInfo.type = new String(serviceInfo.type);
			
			jmDnsThread.registerService(serviceInfo);
		}
		else
		{
			Log.e(TAG, "UDTJmDNSThread not available, refresh milink service failed!");
		}
	}
	
	/* 重新注册设备列表里的服务信息 */
	private void refreshRegisteredServices() 
	{
		if (jmDnsThread != null) 
		{
			for (ServiceInfo service : this.registeredServices.getDevices()) 
			{
				jmDnsThread.registerService(service);
			}
		}
		else 
		{
			Log.e(TAG, "UDTJmDNSThread not available, refresh regist service failed!");
		}
	}

	private void refreshListenServices() 
	{
		if (jmDnsThread != null) 
		{
			for (ListenManager listener : listeners.values()) 
			{
				jmDnsThread.registerSubscribedService(listener.getName());
			}
		}
		else 
		{
			Log.e(TAG, "UDTJmDNSThread not available, refresh listen service failed!");
		}
	}
	
	/* 设定定时器，检查JmDNS服务是否正常 */
	private void scheduleNetworkCheck() 
	{
		// Cancelling first keeps at most one check timer.
		cancelNetworkCheck();
		
		checkTask = new TimerTask() {
			public void run() {
				checkNetwork();
			}
		};
		
		try {
			checkTimer = new Timer();
			// First check 20 s after screen-on, then every 60 s on the Timer's own thread.
			checkTimer.schedule(checkTask, 20000L, 60000L);
		} catch (Exception ex) {
			Log.e(TAG, "Exception: " + ex.toString());
		}
	}

	/* 检查网络状态，并重置JmDNS服务 */
	private void checkNetwork() 
	{
		// "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
		ConnectivityManager connectivityManager = (ConnectivityManager) this.context
				.getSystemService("connectivity");
		
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if ((networkInfo != null) && (networkInfo.isConnected()))
        {
			// No thread means start; a thread whose address is no longer consistent means reset;
			// both are posted to the handler rather than run on the timer thread.
			if (jmDnsThread == null)
			{
				Log.i(TAG, "UDTJmDNSThread not available, try to start");
				postStartJmDns();
			}
			else if (!jmDnsThread.isAddressConsistent())
			{
				Log.i(TAG, "UDTJmDNSThread not available, try to reset");
				postResetJmDns();
			}
			else
			{
				Log.i(TAG, "UDTJmDNSThread now available, no operation");
			}
        }
		else
        {
			Log.i(TAG, "No active network connect");
        }
    }
	
	private void cancelNetworkCheck() 
	{
		// checkTask and checkTimer are always set and cleared together, so checking the timer is
		// enough.
		if (checkTimer != null) 
		{
			checkTask.cancel();
			checkTimer.cancel();
			checkTimer.purge();
			checkTimer = null;
			checkTask = null;
		}
		else
		{
			Log.i(TAG, "No JmDNSCheckTimer, no need close");
		}
	}
	
	private void registerReceivers() 
	{
		if (this.context != null)
		{
			registerEthReceiver();
			registerWifiReceiver();
			registerScreenReceiver();
			registerDeviceNameReceiver();	
			Log.d(TAG, "Regist BroadcastReceiver success");
		}
		else
		{
			Log.e(TAG, "Regist BroadcastReceiver faield!");
		}
	}

	private void unregisterReceivers() 
	{
		if (this.context != null)
		{
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// so this assumes registerReceivers ran.
			this.context.unregisterReceiver(ethReceiver);
			this.context.unregisterReceiver(wifiReceiver);
			this.context.unregisterReceiver(screenReceiver);
			this.context.unregisterReceiver(deviceNameReceiver);
			Log.d(TAG, "Remove BroadcastReceiver success");
		}		
		else
		{
			Log.e(TAG, "Remove BroadcastReceiver faield!");
		}
	}


	private void registerEthReceiver() 
	{
		IntentFilter filter = new IntentFilter(
				"android.net.ethernet.ETH_STATE_CHANGED");
		this.context.registerReceiver(this.ethReceiver, filter);
		Log.d(TAG, "Register eth BCR success");
	}

	private void registerWifiReceiver() 
	{
		IntentFilter filter = new IntentFilter(
				"android.net.wifi.STATE_CHANGE");
		this.context.registerReceiver(this.wifiReceiver, filter);
		Log.d(TAG, "Register wifi BCR success");
	}

	private void registerScreenReceiver() 
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		this.context.registerReceiver(this.screenReceiver, filter);
		Log.d(TAG, "Register screen on BCR success");
	}

	private void registerDeviceNameReceiver() 
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.evlerio.duokantv.DEVICE_NAME_CHANGED");
		// Integer.MAX_VALUE, the highest priority, so this receiver comes first among ordered
		// receivers of the action.
		filter.setPriority(2147483647); 
		this.context.registerReceiver(this.deviceNameReceiver, filter);
		Log.d(TAG, "Register device name changed BCR success");
	}
}
