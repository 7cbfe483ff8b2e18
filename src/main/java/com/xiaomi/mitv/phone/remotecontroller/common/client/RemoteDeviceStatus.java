/*
 * Holds a snapshot of a remote device's state, parsed from a JSON status reply. fromJson reads
 * eight required fields and returns null if any is missing or has the wrong type. It then may
 * derive a display name from extraInfo, in a way chosen by the status code or the top package.
 */
package com.xiaomi.mitv.phone.remotecontroller.common.client;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteDeviceStatus {
	/**
	 * fromJson always overwrites this from the required deviceStatus field.
	 */
	private int deviceStatus = 6;
	private String topPackageTitle = null;
	private String topPackageName = null;
	private String className = null;
	private String shortClassName = null;
	private int operator = 0;
	private boolean isSystemApp = false;
	private boolean isScreenOn = true;
	private String extraName = null;
	private int mediaId = 0;
	private int mediaCi = 0;
	private String mediaName = null;
	
	/**
	 * Returns null for a null argument or for any JSON error, including one raised while parsing
	 * the nested extraInfo.
	 */
	public static RemoteDeviceStatus fromJson(JSONObject jsonObject) {
		if (null == jsonObject) {
			Log.w("RemoteDeviceStatus", "jsonobject is null");
			return null;
		}
		Log.i("RemoteDeviceStatus", "Content " + jsonObject.toString());		
		
		RemoteDeviceStatus mDeviceStatus = null;
		try {
			 mDeviceStatus = new RemoteDeviceStatus();
			 final int deviceStatus = jsonObject.getInt("deviceStatus");
			 final String topPackageTitle = jsonObject.getString("topPackageTitle");
			 final String topPackageName = jsonObject.getString("topPackageName");
			 final String className = jsonObject.getString("className");
			 final String shortClassName = jsonObject.getString("shortClassName");
			 final int operator = jsonObject.getInt("operator");
			 final boolean isSystemApp = jsonObject.getBoolean("isSystemApp");
			 final boolean isScreenOn = jsonObject.getBoolean("isScreenOn");
			 mDeviceStatus.setClassName(className);
			 mDeviceStatus.setDeviceStatus(deviceStatus);
			 mDeviceStatus.setScreenOn(isScreenOn);
			 mDeviceStatus.setSystemApp(isSystemApp);
			 mDeviceStatus.setOperator(operator);
			 mDeviceStatus.setShortClassName(shortClassName);
			 mDeviceStatus.setTopPackageName(topPackageName);
			 mDeviceStatus.setTopPackageTitle(topPackageTitle);
			 // extraInfo is optional; when it is absent, extraName and the media fields keep their
			 // defaults. When it is present, extraName is always set, to null if no branch finds a
			 // name.
			 if (jsonObject.has("extraInfo")) {
				final String extraInfo = jsonObject.getString("extraInfo");
				String extraName = null;
				// Takes the text after the last slash, so a/b/clip.mp4 gives clip.mp4; with no
				// slash, lastIndexOf returns -1 and the whole string is kept.
				if (deviceStatus == 2) {
					extraName = extraInfo.substring((extraInfo.lastIndexOf("/") + 1));
				} else if (deviceStatus == 1) {
					JSONObject extraJson = new JSONObject(extraInfo);
					if (extraJson.has("mediaName")) {
						extraName = extraJson.getString("mediaName");
						mDeviceStatus.setMediaName(extraName);
					}
					if (extraJson.has("mediaId")) {
						mDeviceStatus.setMediaId(extraJson.getInt("mediaId"));
					}
					if (extraJson.has("mediaCi")) {
						mDeviceStatus.setMediaCi(extraJson.getInt("mediaCi"));
					}
				} else if ("com.xiaomi.mitv.tvplayer".equals(topPackageName)){
					JSONObject extraJson = new JSONObject(extraInfo);
					if (extraJson.has("tv_current_channel")) {
						JSONObject currentChannelJson = new JSONObject(extraJson.getString("tv_current_channel"));
						if (currentChannelJson.has("name")) {
							extraName = currentChannelJson.getString("name");
						}
					}
				}
				mDeviceStatus.setExtraName(extraName);
			}
		} catch (JSONException e) {
			 e.printStackTrace();
			 // The half-filled object is dropped, so callers get null on failure.
			 mDeviceStatus = null;
		}
		return mDeviceStatus;
	}
	
	public int getDeviceStatus() {
		return deviceStatus;
	}
	
	public int getOperator() {
		return operator;
	}
	public String getTopPackageTitle() {
		return topPackageTitle;
	}
	
	public String getTopPackageName() {
		return topPackageName;
	}
	
	public void setDeviceStatus(int deviceStatus) {
		this.deviceStatus = deviceStatus;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public void setTopPackageTitle(String topPackageTitle) {
		this.topPackageTitle = topPackageTitle;
	}

	public void setTopPackageName(String topPackageName) {
		this.topPackageName = topPackageName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setShortClassName(String shortClassName) {
		this.shortClassName = shortClassName;
	}

	public void setSystemApp(boolean isSystemApp) {
		this.isSystemApp = isSystemApp;
	}

	public void setScreenOn(boolean isScreenOn) {
		this.isScreenOn = isScreenOn;
	}

	public void setExtraName(String extraName) {
		this.extraName = extraName;
	}

	public String getExtraName() {
		return extraName;
	}

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public int getMediaCi() {
		return mediaCi;
	}

	public void setMediaCi(int mediaCi) {
		this.mediaCi = mediaCi;
	}


	public void setMediaName(String mediaName) {
		this.mediaName = mediaName;
	}
	
}
