/*
 * Writes string content to app-private internal files, either unchanged or encrypted with a
 * caller-supplied key, with both paths ending in writeFile.
 */
package com.xiaomi.mitv.socialtv.common.storage;

import android.content.Context;

import com.xiaomi.mitv.socialtv.common.util.CipherUtil;

import java.io.FileOutputStream;

/**
 * Utility class to write files, optionally encrypted, into the internal storage.
 * 
 */
public class EncryptedFileStore {

	private Context context;

	public EncryptedFileStore(Context context) {
		this.context = context;
	}

	public void writeFile(String fileName, String content) {
		synchronized (this) {
			try {
				// MODE_PRIVATE replaces any existing file of that name.
				FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				// getBytes uses the platform default charset.
				fos.write(content.getBytes());
				fos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void writeEncryptedFile(String filename, String content, String cmacKey) {
		try {
			// If encryption throws, writeFile is never reached and nothing is written.
			writeFile(filename, CipherUtil.encryptWithKey(cmacKey, content));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
