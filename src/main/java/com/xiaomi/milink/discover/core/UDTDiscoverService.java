/*
 * Android service that owns one DiscoverController. It creates and starts the controller in
 * onCreate and stops it in onDestroy, and returns START_STICKY so the system can recreate it.
 * Binding returns a DiscoverBinder.
 */
package com.xiaomi.milink.discover.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.xiaomi.milink.discover.aidl.IUDTDiscoverService;

public class UDTDiscoverService extends Service {
	private DiscoverController controller = null;

	public UDTDiscoverService() {
	}

	@Override
	public void onCreate() {
		Log.i("UDTDiscoverService", " ==  ==  ==  ==  ==  == > onCreate");
		controller = new DiscoverController(this);
		controller.start();
		super.onCreate();
		Log.i("UDTDiscoverService", " ==  ==  ==  ==  ==  == > onCreate done");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("UDTDiscoverService", " ==  ==  ==  ==  ==  == > onStartCommand");
		super.onStartCommand(intent, flags, startId);
		Log.i("UDTDiscoverService", " ==  ==  ==  ==  ==  == > onStartCommand done");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("UDTDiscoverService", " ==  ==  ==  ==  ==  == > onBind");
		IUDTDiscoverService.Stub binder = new DiscoverBinder();
		return binder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i("UDTDiscoverService", " ==  ==  ==  ==  ==  == > onUnbind");
		// Returning false means onRebind is not called when clients bind again.
		return false;
	}
	
	@Override
	public void onDestroy() {
		Log.i("UDTDiscoverService", " ==  ==  ==  ==  ==  == > onDestroy");
		controller.stop();
		super.onDestroy();
		Log.i("UDTDiscoverService", " ==  ==  ==  ==  ==  == > onDestroy done");		
	}
	
	/**
	 * Empty subclass of the generated stub; it adds no methods of its own.
	 */
	public class DiscoverBinder extends IUDTDiscoverService.Stub{
		
	}

}
