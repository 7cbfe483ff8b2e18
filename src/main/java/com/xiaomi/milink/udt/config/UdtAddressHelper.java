package com.xiaomi.milink.udt.config;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/** Address helpers of the Milink daemon; IPv4 addresses are held as big-endian ints. */
public class UdtAddressHelper {

    public static InetAddress toInetAddress(int ip) {
        try {
            return InetAddress.getByAddress(new byte[] {
                    (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip });
        } catch (Exception e) {
            Log.e("UDTAddressHelper", "Exception: " + e.toString());
            return null;
        }
    }

    public static int toIpInt(InetAddress address) {
        byte[] b = address.getAddress();
        return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | b[3] & 0xff;
    }

    /** The name the TV shows for itself; the model name until one is set. */
    public static String getDeviceName(Context context) {
        String name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name != null ? name : Build.MODEL;
    }

    /** MAC of the first interface that has one, as aa:bb:cc:dd:ee:ff. */
    public static String getMacAddress() {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                byte[] mac = en.nextElement().getHardwareAddress();
                if (mac != null && mac.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b & 0xff));
                    }
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            Log.e("UDTAddressHelper", "Exception: " + e.toString());
        }
        return "";
    }

    /** True on platforms that have the TV's Ethernet manager. */
    public static boolean isEthernetSupported() {
        try {
            Class.forName("mitv.network.ethernet.EthernetManager");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
