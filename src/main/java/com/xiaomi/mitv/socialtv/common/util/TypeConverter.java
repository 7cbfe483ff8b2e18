/*
 * Converts between IPv4 addresses, big-endian 4-byte arrays and ints, and turns bytes into text
 * with the platform charset.
 */
package com.xiaomi.mitv.socialtv.common.util;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class TypeConverter {

    public static String bytesToString(byte[] bytes) {
        return new String(bytes);
    }

    public static int ipToInt(String ip) {
        int ret = 0;
        try {
            // getByName may do a DNS lookup for host names; an unresolvable name logs the error
            // and returns 0.
            InetAddress ipaddr = InetAddress.getByName(ip);
            Log.d("TypeUtil", "address int: " + addressToInt(ipaddr));
			ret = addressToInt(ipaddr);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public static int addressToInt(InetAddress addr) {
        // Only the first four bytes are used, so an IPv6 address keeps just its leading 32 bits.
        byte[] bitAddr = addr.getAddress();
        return bytesToInt(bitAddr);
    }

    public static int bytesToInt(byte[] intByte) {
        return (intByte[0] & 0xFF) << 24
                | (intByte[1] & 0xFF) << 16
                | (intByte[2] & 0xFF) << 8
                | intByte[3] & 0xFF;
    }

    public static byte[] intToBytes(int src) {
        byte[] result = new byte[4];

        // This is the inverse of bytesToInt: the most significant byte comes first.
        result[0] = (byte) ((src >> 24) & 0xFF);
        result[1] = (byte) ((src >> 16) & 0xFF);
        result[2] = (byte) ((src >> 8) & 0xFF);
        result[3] = (byte) (src & 0xFF);
        return result;
    }
}
