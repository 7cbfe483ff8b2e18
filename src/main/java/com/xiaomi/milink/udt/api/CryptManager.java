/*
 * Loads its own native library and offers one call, encryptAndEncode. It runs the native encrypt
 * and, when that returns 1, reads the encrypted bytes and Base64-encodes them without line breaks.
 * It logs and returns null on any other status or when encoding throws.
 */
package com.xiaomi.milink.udt.api;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

public class CryptManager {
	
	static native int encrypt(Context context, String packageName);

	static native byte[] readEncrypt();

	static native int decrypt(byte[] data, String packageName);

	static native String readDecrypt();

	static {
		System.loadLibrary("checkapp-jni1");
	}

	public static byte[] encryptAndEncode(Context context, String packageName) {
		byte[] s = null;
		int re = encrypt(context, packageName);
		if (1 == re) {
			byte[] cave = readEncrypt();
			try {
				s = Base64.encode(cave, Base64.NO_WRAP);
			} catch (Exception e) {
				Log.e("FastLinkCryptManager", "Exception: " + e.toString());
			}
		} else {
			Log.e("FastLinkCryptManager", "Encrypt fail");
		}
		return s;
	}
}
