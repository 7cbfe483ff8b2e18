/*
 * Starts or stops UDTTransmitService in response to broadcasts, gated by the
 * "cloud_milink_security" system setting. Boot, the explicit start action and factory test off
 * start the service only when the setting is not 0. Factory test on always stops it. A change of
 * the setting stops it at 0 and starts it at 1 or 2.
 */
package com.xiaomi.milink.udt.boot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.milink.transmit.core.UDTTransmitService;

public class UDTBootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
				&& isCloudSecurityEnabled(context)) {
			startService(context);
		} else if (intent.getAction().equals("com.xiaomi.milink.action.START_UDTSERVICE")
				&& isCloudSecurityEnabled(context)) {
			startService(context);
		} else if (intent.getAction().equals("com.evlerio.action.FACTORY_TEST_ON")) {
			stopService(context);
		} else if (intent.getAction().equals("com.evlerio.action.FACTORY_TEST_OFF")
				&& isCloudSecurityEnabled(context)) {
			startService(context);
		} else if (intent.getAction().equals("com.xiaomi.mitv.settings.CLOUD_SECURITY_CHANGED")) {
			// Unlike isCloudSecurityEnabled, a missing setting (-1) or any other value leaves the
			// service as it is here.
			int value = Settings.System.getInt(context.getContentResolver(), "cloud_milink_security", -1);
			if (value == 0) {
				stopService(context);
			} else if (value == 1 || value == 2){
				startService(context);
			}
		} else {
			Log.e("UDTBootBroadcastReceiver", "Not supported action");
		}
	}
	
	private void startService(Context context) {
		Log.i("UDTBootBroadcastReceiver", "Try to start UDTTransmitService");
		
		// Start and stop build the same explicit intent, naming the service class and the package.
		Intent runIntent = new Intent("android.intent.action.RUN");
		runIntent.setClass(context, UDTTransmitService.class);
		runIntent.setPackage("com.xiaomi.milink.udt");
		context.startService(runIntent);
	}
	
	private void stopService(Context context) {
		Log.i("UDTBootBroadcastReceiver", "try to close UDTTransmitService");
		
		Intent runIntent = new Intent("android.intent.action.RUN");
		runIntent.setClass(context, UDTTransmitService.class);
		runIntent.setPackage("com.xiaomi.milink.udt");
		context.stopService(runIntent);
	}
	
	private boolean isCloudSecurityEnabled(Context context) {
		int value = Settings.System.getInt(
				context.getContentResolver(), "cloud_milink_security", -1);
		Log.i("UDTBootBroadcastReceiver", "airkan cloud securtity: " + value);
		// A missing setting reads as -1 and so counts as enabled.
		return value != 0;
	}
}
