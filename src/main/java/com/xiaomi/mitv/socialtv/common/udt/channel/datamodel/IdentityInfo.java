/*
 * Immutable value holding a user id, a device id and a platform id; it is built directly or parsed
 * from JSON, and toJSONObject writes it back. When parsing, the device and platform ids are
 * required and the user id may be absent; any failure gives an instance whose three fields are all
 * null. Equality and hashing compare all three fields, and two nulls count as equal.
 */
package com.xiaomi.mitv.socialtv.common.udt.channel.datamodel;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityInfo extends ReturnDataModel {
    public static final String JSON_KEY_USER_ID = "userId";
    public static final String JSON_KEY_DEVICE_ID = "deviceId";
    public static final String JSON_KEY_PLATFORM_ID = "platformId";

    private final String userId;
    private final String deviceId;
    private final String platformId;

    private IdentityInfo(String userId, String deviceId, String platformId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.platformId = platformId;
    }

    public static IdentityInfo build(String userId, String deviceId, String platformId) {
        return new IdentityInfo(userId, deviceId, platformId);
    }

    /**
     * optString with a null fallback lets a missing userId through as null, so
     * {"deviceId":"d","platformId":"p"} parses with userId null. A missing deviceId or platformId
     * throws instead, and the catch returns the empty instance.
     */
    public static IdentityInfo parse(JSONObject obj) {
        if (null == obj) {
            return newEmptyIdentityInfo();
        }
        try {
            String userId = obj.optString(JSON_KEY_USER_ID, null);
            String deviceId = obj.getString(JSON_KEY_DEVICE_ID);
            String platformId = obj.getString(JSON_KEY_PLATFORM_ID);
            return new IdentityInfo(userId, deviceId, platformId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newEmptyIdentityInfo();
    }

    public static IdentityInfo newEmptyIdentityInfo() {
        return new IdentityInfo(null, null, null);
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPlatformId() {
        return platformId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IdentityInfo)) {
            return false;
        }

        final IdentityInfo that = (IdentityInfo) o;

        if ((userId != null) ? !userId.equals(that.userId) : (that.userId != null)) {
            return false;
        }
        if ((deviceId != null) ? !deviceId.equals(that.deviceId) : (that.deviceId != null)) {
            return false;
        }
        if ((platformId != null) ? !platformId.equals(that.platformId) : (that.platformId != null)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, multiplying by 31 at each step and
        // counting null as 0, so equal instances get equal hashes.
        int result = (userId != null) ? userId.hashCode() : 0;
        result = 31 * result + ((deviceId != null) ? deviceId.hashCode() : 0);
        result = 31 * result + ((platformId != null) ? platformId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return toJSONObject().toString();
    }

    /**
     * Null fields are omitted. Output with a null userId therefore parses back to an equal
     * instance, while a null deviceId or platformId makes parse return the all-null instance.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(JSON_KEY_USER_ID, this.userId);
            obj.put(JSON_KEY_DEVICE_ID, this.deviceId);
            obj.put(JSON_KEY_PLATFORM_ID, this.platformId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
