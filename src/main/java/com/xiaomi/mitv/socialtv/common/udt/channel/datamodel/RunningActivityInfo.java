/*
 * Describes an activity by package, class name, short class name and a system-app flag. parse
 * builds one from JSON and toJSONObject writes it back under the same keys. Only packageName is
 * required when parsing; the class names fall back to null and the flag to true.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class RunningActivityInfo extends ReturnDataModel {

	private final static String TAG = RunningActivityInfo.class.getSimpleName();

	public static final String JSON_KEY_RUNNING_ACTIVITY_PACKAGENAME = "packageName";
	public static final String JSON_KEY_RUNNING_ACTIVITY_CLASSNAME = "className";
	public static final String JSON_KEY_RUNNING_ACTIVITY_SHORTCLASSNAME = "shortClassName";
	public static final String JSON_KEY_RUNNING_ACTIVITY_IS_SYSTEM_APP = "isSystemApp";

	private String mPackageName;
	private String mClassName;
	private String mShortClassName;
	private boolean mIsSystemApp;

	/**
	 * Only the package is set here; mIsSystemApp stays false until setIsSystemApp runs, unlike
	 * parse, whose default is true.
	 */
	public RunningActivityInfo(String pkg) {
		mPackageName = pkg;
	}

	/**
	 * parse JSONobject to a instance of RunningActivityInfo
	 */
	public static RunningActivityInfo parse(JSONObject object){
		RunningActivityInfo result = null;
		try{
			if (object == null) {
				Log.w(TAG, "jsonobject is null");
				return null;
			}
			// getString throws JSONException for a missing packageName, which sends parse to the
			// catch block and a null result.
			String packageName = object
					.getString(JSON_KEY_RUNNING_ACTIVITY_PACKAGENAME);
			String className = object
					.optString(JSON_KEY_RUNNING_ACTIVITY_CLASSNAME, null);
			String shortClassName = object
					.optString(JSON_KEY_RUNNING_ACTIVITY_SHORTCLASSNAME, null);
			// the default value of isSystemApp is true when the key is absent.
			boolean isSystemApp = true;

			// has is true even when the value is JSON null, and in that case getBoolean throws and
			// parse returns null.
			if (object.has(JSON_KEY_RUNNING_ACTIVITY_IS_SYSTEM_APP)) {
				isSystemApp = object.getBoolean(JSON_KEY_RUNNING_ACTIVITY_IS_SYSTEM_APP);
			}

			RunningActivityInfo activityInfo = new RunningActivityInfo(packageName);
			activityInfo.setClassName(className);
			activityInfo.setShortClassName(shortClassName);
			activityInfo.setIsSystemApp(isSystemApp);
			return activityInfo;
		}catch(JSONException exp){
			exp.printStackTrace();
			Log.w(TAG, "parse jsonobject error");
		}
		return result;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getClassName() {
		return mClassName;
	}

	public void setClassName(String className) {
		this.mClassName = className;
	}

	public String getShortClassName() {
		return mShortClassName;
	}

	public void setShortClassName(String shortClassName) {
		this.mShortClassName = shortClassName;
	}

	public void setIsSystemApp(boolean isSystemApp) {
		this.mIsSystemApp = isSystemApp;
	}

	public boolean isSystemApp() {
		return mIsSystemApp;
	}

	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		try {
			object.put(JSON_KEY_RUNNING_ACTIVITY_PACKAGENAME, mPackageName);
			// Null class names are left out, so parse reads them back as null through its
			// optString fallback.
			if(mClassName!=null)
			object.put(JSON_KEY_RUNNING_ACTIVITY_CLASSNAME, mClassName);
			if(mShortClassName!=null)
			object.put(JSON_KEY_RUNNING_ACTIVITY_SHORTCLASSNAME,mShortClassName);
			// The flag is always written, so a round trip keeps false rather than falling back to
			// parse's default of true.
			object.put(JSON_KEY_RUNNING_ACTIVITY_IS_SYSTEM_APP, mIsSystemApp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

}
