/*
 * Produces an encrypted token for a package name through a native library loaded when the class
 * initializes. queryEncryption calls encrypt and then fetches the bytes with readEncrypt only when
 * encrypt returns 1. Being synchronized, it keeps threads from interleaving that pair of calls.
 * checkApp adds argument checks around it and returns the result as Base64 text.
 */
package com.xiaomi.milink.udt.api;

import android.content.Context;
import android.util.Base64;

public class AppManager {

	private static final String TAG = AppManager.class.getName();
	
	static {
		System.loadLibrary("checkapp-jni");
	}

	static native int encrypt(Context context, String packageName);

	static native byte[] readEncrypt();

	static native int decrypt(byte[] data, String packageName);

	static native String readDecrypt();

	public static class EncryptResult {
		public int status = 1;
		public byte[] data = null;
		public String message = null;
	}
	
	public static synchronized EncryptResult queryEncryption(
			Context context, String packageName) {
		EncryptResult result = new EncryptResult();
		result.status = encrypt(context, packageName);
		if (1 == result.status) {
			result.data = readEncrypt();
		}
		return result;
	}
	
	public static class CheckResult {
		public int code;
		public String value;
		
		public CheckResult(int code, String value) {
			this.code = code;
			this.value = value;
		}
	}
	
	public static CheckResult checkApp(Context context, String packageName) {
		// Null arguments return code -100 without calling any native code.
		if (null == context || null == packageName) {
			return new CheckResult(-100, null);
		} else {
			EncryptResult result = queryEncryption(context, packageName);
			if (1 == result.status && null != result.data) {
				return new CheckResult(1, new String(Base64.encode(result.data, Base64.NO_WRAP)));
			} else {
				// Any other status passes through as the code, with a null value.
				return new CheckResult(result.status, null);
			}
		}
	}
	
}
