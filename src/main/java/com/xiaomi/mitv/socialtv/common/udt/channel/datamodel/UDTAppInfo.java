/*
 * Pairs an app id with an install status, one of the three constants below, and writes both to
 * JSON. The status is stored as given, without checking it against those constants.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public class UDTAppInfo extends ReturnDataModel {

	public static final int APP_STATUS_UNINSTALL = 0;
	public static final int APP_STATUS_INSTALLED = 1;
	public static final int APP_STATUS_UPDATE = 2;
	
	public static final String JSON_KEY_APP_ID = "appId";
	public static final String JSON_KEY_APP_STATUS = "appStatus";
	
	private String mAppId;
	private int mStatus;
	
	public String getAppId() {
		return mAppId;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	public UDTAppInfo(String appId, int status) {
		mAppId = appId;
		mStatus = status;
	}
	
	@Override
	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		try {
			// A null app id removes the appId key in org.json, while appStatus is always written.
			object.put(JSON_KEY_APP_ID, mAppId);
			object.put(JSON_KEY_APP_STATUS, mStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

}
