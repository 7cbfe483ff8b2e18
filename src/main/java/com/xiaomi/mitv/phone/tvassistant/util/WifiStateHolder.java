package com.xiaomi.mitv.phone.tvassistant.util;

/**
 * 记录 Wi-Fi 是否因为打开热点被应用关掉了：关热点时据此把 Wi-Fi 重新打开。
 */
public class WifiStateHolder {
    public static boolean wifiNeedsRestore = false;
}
