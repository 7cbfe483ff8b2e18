package com.xiaomi.mitv.phone.remotecontroller.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.xiaomi.mitv.socialtv.common.util.CryptoUtil;

/**
 * The switches of the settings screen, kept in the "settings" preferences.
 */
public class RcSettings {
    public static final String PREFS = "settings";

    public enum SettingKey {
        VIBRATOR("vibrator", true),
        PROJECT("project", true),
        IME("ime", true),
        VOLUME("volume", true),
        CONTINUOUSESCREENSHOT("continuous_screenshot", false),
        TVSCREENSHOT("tv_screenshot", true),
        KEYGUARDRC("keyguard_rc", false),
        MOUSE("mouse", false);

        private final String key;
        private final boolean enabledByDefault;

        SettingKey(String key, boolean enabledByDefault) {
            this.key = key;
            this.enabledByDefault = enabledByDefault;
        }

        public String getKey() {
            return key;
        }

        public boolean isEnabledByDefault() {
            return enabledByDefault;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context context, SettingKey key) {
        return prefs(context).getBoolean(key.getKey(), key.isEnabledByDefault());
    }

    public static void setEnabled(Context context, SettingKey key, boolean enabled) {
        prefs(context).edit().putBoolean(key.getKey(), enabled).commit();
    }

    public static boolean isVibratorEnabled(Context context) {
        return isEnabled(context, SettingKey.VIBRATOR);
    }

    public static boolean isProjectEnabled(Context context) {
        return isEnabled(context, SettingKey.PROJECT);
    }

    public static boolean isImeEnabled(Context context) {
        return isEnabled(context, SettingKey.IME);
    }

    public static boolean isVolumeEnabled(Context context) {
        return isEnabled(context, SettingKey.VOLUME);
    }

    public static boolean isContinuousScreenshotEnabled(Context context) {
        return isEnabled(context, SettingKey.CONTINUOUSESCREENSHOT);
    }

    public static boolean isTvScreenshotEnabled(Context context) {
        return isEnabled(context, SettingKey.TVSCREENSHOT);
    }

    public static boolean isKeyguardRcEnabled(Context context) {
        return isEnabled(context, SettingKey.KEYGUARDRC);
    }

    public static boolean isMouseEnabled(Context context) {
        return isEnabled(context, SettingKey.MOUSE);
    }

    public static void setMouseEnabled(Context context, boolean enabled) {
        setEnabled(context, SettingKey.MOUSE, enabled);
    }

    /** The key a TV is known by in the cloud remote: the md5 of its MAC, as MilinkActivity.getDeviceKey. */
    public static String deviceKey(ParcelDeviceData device) {
        if (device == null || device.mac == null) {
            return null;
        }
        return CryptoUtil.md5(device.mac);
    }
}
