/*
 * Holds a running app's package name, label, system flag and optional icon and logo bytes, and
 * maps the first three to and from JSON. parse needs all three keys. The byte arrays are set only
 * through their setters and never appear in the JSON.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RunningAppInfo extends ReturnDataModel {

	public static final String TAG = RunningAppInfo.class.getSimpleName();

	public static final String JSON_KEY_APP_PACKAGE_NAME = "appPackageName";
	public static final String JSON_KEY_IS_SYSTEM_APP = "isSystemApp";
	public static final String JSON_KEY_APP_LABEL = "appLabel";

	private final String mPackageName;
	private boolean mIsSystemApp;
	private String mAppLabel;
	private byte[] mAppIconData;
	private byte[] mAppLogoData;

	public RunningAppInfo(String packageName) {
		this.mPackageName = packageName;
	}

	/**
	 * parse JSONobject to a instance of RunningAppInfo
	 */
	public static RunningAppInfo parse(JSONObject object){
		RunningAppInfo result = null;
		try{
			if (object == null) {
				Log.w(TAG, "jsonobject is null");
				return null;
			}
			// Each of these three reads throws JSONException when its key is missing, so any
			// absent key makes parse log and return null rather than a partial object.
			String pkgName = object
					.getString(RunningAppInfo.JSON_KEY_APP_PACKAGE_NAME);
			String appLabel = object
					.getString(RunningAppInfo.JSON_KEY_APP_LABEL);
			boolean isSystemApp = object.getBoolean(RunningAppInfo.JSON_KEY_IS_SYSTEM_APP);

			RunningAppInfo appInfo = new RunningAppInfo(pkgName);
			appInfo.setLabel(appLabel);
			appInfo.setIsSystemApp(isSystemApp);
			return appInfo;
		}catch(JSONException exp){
			exp.printStackTrace();
			Log.w(TAG, "parse jsonobject error");
		}
		return result;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setIsSystemApp(boolean isSystemApp) {
		this.mIsSystemApp = isSystemApp;
	}

	public boolean isSystemApp() {
		return mIsSystemApp;
	}

	public String getLabel() {
		return mAppLabel;
	}

	public void setLabel(String label) {
		mAppLabel = label;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to it show up here.
	 */
	public byte[] getIconData() {
		return mAppIconData;
	}

	public void setIconData(byte[] iconBytes) {
		mAppIconData = iconBytes;
	}

	public byte[] getLogoData() {
		return mAppLogoData;
	}

	public void setLogoData(byte[] logoData) {
		mAppLogoData = logoData;
	}

	/**
	 * A null label is passed as a null value, which org.json treats as removing the key; parse
	 * requires appLabel, so such output does not parse back.
	 */
	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put(JSON_KEY_APP_PACKAGE_NAME, mPackageName);
			object.put(JSON_KEY_APP_LABEL, mAppLabel);
			object.put(JSON_KEY_IS_SYSTEM_APP, mIsSystemApp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
}
