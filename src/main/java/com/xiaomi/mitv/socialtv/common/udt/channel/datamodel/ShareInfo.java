/*
 * Groups identity, auth and online media objects into one JSON object keyed by each part's simple
 * class name. parse hands each part to that part's own parse. toJSONObject writes each part's
 * JSON, or drops the key when the part is null.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to store all information which media sender should provide for other players.
 * [id, auth, media]
 *
 */
public final class ShareInfo extends ReturnDataModel{

	private final IdentityInfo mId;
	private final AuthInfo mAuth;
	private final OnlineMediaInfo mMedia;


	public ShareInfo(IdentityInfo id, AuthInfo auth, OnlineMediaInfo media) {
		mId = id;
		mAuth = auth;
		mMedia = media;
	}

	public static ShareInfo build(IdentityInfo id, AuthInfo auth, OnlineMediaInfo onlineMedia) {
		return new ShareInfo(id, auth, onlineMedia);
	}

	/**
	 * Never returns null: a null object, a missing part key or any exception from a sub-parser
	 * yields a ShareInfo whose three parts are all null. A part's parse may still return null
	 * inside an otherwise built ShareInfo, as OnlineMediaInfo.parse does on bad media JSON.
	 */
	public static ShareInfo parse(JSONObject object) {
		ShareInfo shareInfo;
		try {
			if(object != null) {

				JSONObject idJson = object.getJSONObject(IdentityInfo.class.getSimpleName());
				IdentityInfo id = IdentityInfo.parse(idJson);

				JSONObject authJson = object.getJSONObject(AuthInfo.class.getSimpleName());
				AuthInfo auth = AuthInfo.parse(authJson);

				JSONObject onlineMediaJson = object.getJSONObject(OnlineMediaInfo.class.getSimpleName());
				OnlineMediaInfo onlineMedia = OnlineMediaInfo.parse(onlineMediaJson);

							shareInfo = ShareInfo.build(id, auth, onlineMedia);
			}else {
				shareInfo = newEmptyShareInfo();
			}
		} catch (Exception e) {
			shareInfo = newEmptyShareInfo();
		}
		return shareInfo;
	}

	private static ShareInfo newEmptyShareInfo() {
		return new ShareInfo(null, null, null);
	}

	public IdentityInfo getIdentityInfo() {
		return mId;
	}

	public AuthInfo getAuthInfo() {
		return mAuth;
	}

	public OnlineMediaInfo getOnlineMediaInfo() {
		return mMedia;
	}

	@Override
	public String toString() {
		return toJSONObject().toString();
	}

	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();

		try {
			// A null value removes the key in org.json, so a ShareInfo with any null part
			// serializes without that key, and parse then falls back to the empty ShareInfo.
			object.put(IdentityInfo.class.getSimpleName(), mId != null ? mId.toJSONObject() : null);
			object.put(AuthInfo.class.getSimpleName(), mAuth != null ? mAuth.toJSONObject() : null);
			object.put(OnlineMediaInfo.class.getSimpleName(), mMedia != null ? mMedia.toJSONObject() : null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

}
