/*
 * Builds AES ciphers and uses them to encrypt strings into Base64 text. encryptWithKey derives the
 * AES key as the MD5 digest of a passphrase, creates an encrypt-mode cipher through
 * createKeyedCipher, and hands it to encryptToBase64.
 */
package com.xiaomi.mitv.socialtv.common.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    /**
     * The key must have a length AES accepts (16, 24 or 32 bytes). Failures are printed and
     * rethrown as IllegalStateException, so callers never get null. "AES" alone uses the
     * provider's default mode and padding.
     */
    public static Cipher createAesCipher(byte[] key, int mode) {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, secretKeySpec);
            return cipher;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        throw new IllegalStateException("failed to init AES cipher");
    }

    public static Cipher createKeyedCipher(String rawKey, int mode) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
        if (md == null) {
            throw new IllegalStateException("failed to init MD5");
        }
        // MD5 always yields 16 bytes, so any passphrase gives a 128-bit key; getBytes uses the
        // platform default charset.
        return createAesCipher(md.digest(rawKey.getBytes()), mode);
    }

    public static String encryptWithKey(String key, String content)
            throws IllegalBlockSizeException, BadPaddingException,
            UnsupportedEncodingException {
        return encryptToBase64(createKeyedCipher(key, Cipher.ENCRYPT_MODE),
                content, null);
    }

    public static String encryptToBase64(Cipher cipher, String content,
            String charset) throws IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        // A null charset means UTF-8; NO_WRAP keeps the Base64 output on a single line.
        return Base64.encodeToString(cipher.doFinal(content.getBytes(charset == null ? "UTF-8"
                : charset)), Base64.NO_WRAP);
    }
}
