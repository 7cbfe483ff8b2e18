/*
 * Application subclass that logs lifecycle events and holds one fixed protocol description, which
 * it logs at startup and exposes statically.
 */
package com.evlerio.airkan.phone;

import android.app.Application;
import android.content.res.Configuration;

import com.evlerio.airkan.common.Logger;
import com.evlerio.airkan.common.ProtocolInfo;

public class AirkanApplication extends Application {

	/**
	 * Created once when the class loads. The code is printed in hex in onCreate.
	 */
	private static ProtocolInfo protocolInfo = new ProtocolInfo(0x01000300, "Airkan Protocol Version 1.03");

	@Override
	public void onCreate() {
		Logger.verbose("AirkanApp Phone Service", "onCreate");
		Logger.warn("AirkanApp Phone Service", "Airkan Protocol version:0x" + Integer.toHexString(protocolInfo.getCode())
				+ " desc:" + protocolInfo.getDescription());
		Logger.warn("AirkanApp Phone Service", "Airkan version: 2013-10-10");
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		Logger.verbose("AirkanApp Phone Service", "onTerminate");
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.verbose("AirkanApp Phone Service", "onConfigurationChanged: " + newConfig.toString());
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		Logger.verbose("AirkanApp Phone Service", "onLowMemory");
		// On low memory it only logs and asks the VM for a garbage collection.
		System.gc();
	}

	/**
	 * Static, so other components can read the protocol info without an Application instance.
	 */
	public static ProtocolInfo getProtocolInfo() {
		return protocolInfo;
	}
}
