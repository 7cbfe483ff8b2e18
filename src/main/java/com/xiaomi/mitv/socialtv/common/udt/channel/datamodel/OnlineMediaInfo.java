/*
 * Holds a media item's id and ci, plus an optional name, position and duration, and converts it to
 * and from a JSON object keyed by the constants below. parse reads id and ci as required keys and
 * reads the rest only when they are present and not null. toJSONObject writes all five fields, and
 * toString returns that JSON text.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMediaInfo extends ReturnDataModel{

	private final static String TAG = OnlineMediaInfo.class.getSimpleName();

	public static final String JSON_KEY_MEDIA_NAME = "mediaName";
	public static final String JSON_KEY_MEDIA_ID = "mediaId";
	public static final String JSON_KEY_MEDIA_CI = "mediaCi";
	public static final String JSON_KEY_MEDIA_POS = "mediaPos";
	public static final String JSON_KEY_MEDIA_DURATION = "mediaDuration";

	private final long mMediaId;
	private final int mMediaCi;
	private long mMediaPos = 0;
	private long mMediaDuration = 0;
	private String mMediaName;

	/**
	 * Id and ci are fixed here; position and duration start at 0 and the name at null until a
	 * setter runs.
	 */
	public OnlineMediaInfo(long id, int ci) {
		mMediaId = id;
		mMediaCi = ci;
	}

	public static OnlineMediaInfo parse(JSONObject object){
		OnlineMediaInfo result = null;
		try{
			if (object == null) {
				Log.w(TAG, "jsonobject is null");
				return null;
			}
			// getLong and getInt throw JSONException for a missing key, so an object without
			// mediaId or mediaCi makes parse log and return null.
			long mediaId = object.getLong(JSON_KEY_MEDIA_ID);
			int mediaCi = object.getInt(JSON_KEY_MEDIA_CI);
			OnlineMediaInfo mediaInfo = new OnlineMediaInfo(mediaId, mediaCi);
			// isNull is true for an absent key or a JSON null, so those fields keep their
			// defaults; for example {"mediaId":5,"mediaCi":1} yields position 0 and duration 0.
			if(!object.isNull(JSON_KEY_MEDIA_NAME)){
			String mediaName = object.getString(JSON_KEY_MEDIA_NAME);
			mediaInfo.setMediaName(mediaName);
			}
			if(!object.isNull(JSON_KEY_MEDIA_POS)){
				long mediaPos = object.getLong(JSON_KEY_MEDIA_POS);
				mediaInfo.setMediaPos(mediaPos);
			}
			if(!object.isNull(JSON_KEY_MEDIA_DURATION)){
				long mediaDuration = object.getLong(JSON_KEY_MEDIA_DURATION);
				mediaInfo.setMediaDuration(mediaDuration);
			}
			return mediaInfo;
		}catch(JSONException exp){
			exp.printStackTrace();
			Log.w(TAG, "parse jsonobject error");
		}
		return result;
	}

	public long getMediaPos() {
		return mMediaPos;
	}

	public void setMediaPos(long mediaPos) {
		this.mMediaPos = mediaPos;
	}

	public long getMediaDuration() {
		return mMediaDuration;
	}

	public void setMediaDuration(long mediaDuration) {
		this.mMediaDuration = mediaDuration;
	}

	public long getMediaId() {
		return mMediaId;
	}

	public int getMediaCi() {
		return mMediaCi;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		try {
			// A null name is passed as a null value, which org.json treats as removing the key, so
			// the output then has no mediaName.
			object.put(JSON_KEY_MEDIA_NAME, mMediaName);
			object.put(JSON_KEY_MEDIA_ID, mMediaId);
			object.put(JSON_KEY_MEDIA_CI, mMediaCi);
			object.put(JSON_KEY_MEDIA_POS, mMediaPos);
			object.put(JSON_KEY_MEDIA_DURATION, mMediaDuration);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	public String getMediaName() {
		return mMediaName;
	}

	public void setMediaName(String mediaName) {
		this.mMediaName = mediaName;
	}

	/**
	 * Overrides the base key, which would otherwise be this class's simple name.
	 */
	@Override
	public String getReturnResultJSONKey() {
		return "";
	}
}
