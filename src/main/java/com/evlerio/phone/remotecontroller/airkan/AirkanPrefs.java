/*
 * Reads and writes two private SharedPreferences files, "last_desire" for a device's operator
 * value and "airkan" for string pairs, and broadcasts a device's operator value.
 */
package com.evlerio.phone.remotecontroller.airkan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;

import java.util.Map;

public class AirkanPrefs {
	static private String ccrAction = "com.xiaomi.mitv.phone.tvassistant.CCR";


	/**
	 * Returns every entry in "last_desire"; saveLastDesire writes only the "operator" int there.
	 */
	public static Map loadLastDesire(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("last_desire", Context.MODE_PRIVATE);
		return prefs.getAll();
	}
	
	public static void saveLastDesire(Context context, ParcelDeviceData device) {
		if (device != null) {
			SharedPreferences prefs = context.getSharedPreferences("last_desire", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("operator", device.operator);		
			edit.commit();
		}
	}

	public static Map<String, String> loadAirkanPrefs(Context context) {
		Map<String, String> airkan = null;
		try {
			SharedPreferences prefs = context.getSharedPreferences("airkan", Context.MODE_PRIVATE);
			// The cast is unchecked, so values are not checked to be strings here; an exception
			// leaves null as the result.
			airkan = (Map<String, String>) prefs.getAll();
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return airkan;
	}
	
	public static void saveAirkanPrefs(Context context, Map<String, String> airkan) {
		// A null or empty map writes nothing; entries with empty keys are skipped, and keys absent
		// from the map keep their stored values.
		if ((airkan != null) && (airkan.size() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("airkan", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			for (String key : airkan.keySet()) {
				if (!TextUtils.isEmpty(key)) {
					edit.putString(key, airkan.get(key));
				}
			}
			edit.commit();
		}
	}
	
	public static void sendOttBroadcast(Context context, ParcelDeviceData dev) {
		// Sends the device's operator value under "ott" with the ccrAction action; dev must not be
		// null.
		Intent i = new Intent(ccrAction);
		i.putExtra("ott", dev.operator);
		context.sendBroadcast(i);
	}	
}
