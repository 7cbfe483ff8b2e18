package com.xiaomi.mitv.socialtv.common.net;

import org.json.JSONObject;

import com.xiaomi.mitv.socialtv.common.auth.AuthToken;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.IdentityInfo;

/**
 * Who asks the cloud: the user, the device and its platform (the phone's own identity, or the
 * TV's as {@link IdentityInfo} sends it). The app store addresses its catalogue by device id
 * (client id) and platform (version code).
 */
public class AppRequestParams {

    private final String userId;
    private final String deviceId;
    private final int platformId;

    public AppRequestParams(String userId, String deviceId, int platformId) {
        this.userId = userId;
        this.deviceId = deviceId;
        this.platformId = platformId;
    }

    /** Reads the identity the TV answers (IdentityInfo's JSON); null when it has none. */
    public static AppRequestParams fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        IdentityInfo info = IdentityInfo.parse(json);
        if (info.getDeviceId() == null) {
            return null;
        }
        int platform;
        try {
            platform = Integer.parseInt(info.getPlatformId());
        } catch (NumberFormatException e) {
            platform = 0;
        }
        return new AppRequestParams(info.getUserId(), info.getDeviceId(), platform);
    }

    /** Platforms below 600 are boxes, 600 and up are TVs. */
    public static boolean isTvBox(int platformId) {
        return platformId > 0 && platformId < 600;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getClientId() {
        return deviceId;
    }

    public int getVersionCode() {
        return platformId;
    }

    public boolean isOptionEnabled() {
        return false;
    }

    /** An identity carries no token of its own: the clients sign in for one. */
    public AuthToken getAuthToken() {
        return null;
    }

    public boolean hasUid() {
        return false;
    }

    public int getUid() {
        return 0;
    }

    public String getMacAddress() {
        return null;
    }

    public boolean useFullOsVersion() {
        return false;
    }

    @Override
    public String toString() {
        return IdentityInfo.build(userId, deviceId, String.valueOf(platformId)).toString();
    }
}
