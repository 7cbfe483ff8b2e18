package com.xiaomi.mitv.socialtv.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A device id for a phone whose IMEI can't be read: generated once and kept in preferences.
 */
public class DeviceIdGenerator {

    private final Context context;

    public DeviceIdGenerator(Context context) {
        this.context = context;
    }

    public String generate() {
        SharedPreferences prefs = context.getSharedPreferences("device_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = CryptoUtil.md5(UUID.randomUUID().toString());
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
