/*
 * Static helpers that compute HMAC-SHA1 and MD5 digests and run AES encryption and decryption,
 * turning byte results into text with ByteEncoder or Base64. The methods share no state. The
 * string overloads only convert text to bytes and delegate to the byte-array versions. The AES and
 * MD5 helpers map null input to null or to an empty string instead of throwing.
 */
package com.xiaomi.mitv.socialtv.common.util;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static final String TAG = CryptoUtil.class.getSimpleName();

    /**
     * HMAC-SHA1 加密.
     *
     * @param dat    - 需要被加密的数据.
     * @param secret - 加密所使用key.
     *
     * @return 加密后的字符串.
     */
    public static String hmacSha1(byte[] dat, byte[] secret) throws InvalidKeyException,
            NoSuchAlgorithmException {
        // The raw secret bytes are the HMAC key; an empty array makes SecretKeySpec throw
        // IllegalArgumentException.
        SecretKeySpec key = new SecretKeySpec(secret, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(key);
        // The 20-byte SHA1 MAC is turned into text by ByteEncoder.encode.
        return ByteEncoder.encode(mac.doFinal(dat));
    }

    /*
     * @param input 明文.
     * @param secret 密钥.
     */
    public static String encryptAes(String input, String secret) throws Exception {
        if (input == null || secret == null) {
            return null;
        }

        // The secret is Base64 text. Its decoded length must be a valid AES key size (16, 24 or 32
        // bytes), or init throws InvalidKeyException.
        byte[] secret_key = Base64.decode(secret.getBytes("UTF-8"), Base64.DEFAULT);
        SecretKeySpec skeySpec = new SecretKeySpec(secret_key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted =
                cipher.doFinal(input.getBytes("UTF-8"));
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the returned
        // string can contain line breaks.
        String sign = Base64.encodeToString(encrypted, Base64.DEFAULT);
        return sign;
    }

    /*
     * @param ciphertext 密文.
     * @param key 密钥.
     */
    public static byte[] decryptAes(byte[] ciphertext, byte[] key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException {
        if (ciphertext == null || key == null) {
            return null;
        }

        Log.d(TAG, "decrypt key lenght: " + key.length);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES/CBC/NoPadding");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        IvParameterSpec ivSpec = new IvParameterSpec(new byte[16]);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        // The ciphertext argument is Base64 text and is decoded here. With NoPadding, the decoded
        // length must be a multiple of 16 or doFinal throws IllegalBlockSizeException, and any
        // fill bytes the sender added stay in the output.
        byte[] output = cipher.doFinal(Base64.decode(ciphertext, Base64.DEFAULT));
        return output;
    }

    public static String decryptAesString(String ciphertext, String key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException {
        if (ciphertext == null || key ==null)
            return null;

        // Both strings become UTF-8 bytes, so the key text itself is the AES key, not a Base64
        // decoding of it as in encryptAes.
        byte[] in = ciphertext.getBytes("UTF-8");
        byte[] rawkey = key.getBytes("UTF-8");
        byte[] output = decryptAes(in, rawkey);
        // The decrypted bytes are read as UTF-8 text.
        return new String(output, "UTF-8");
    }


    /*
     * @param input 需要被加密的字符串.
     */
    public static String md5(String input) {
        if (null == input) {
            return "";
        }

        // getBytes() uses the platform default charset, so non-ASCII input can hash differently on
        // devices with different defaults.
        return md5(input.getBytes());
    }

    public static String md5File(File file) {
        String strResult = null;
        FileInputStream fis = null;
        int n = 0;
        try {
            fis = new FileInputStream(file.getAbsolutePath());
            byte[] buf = new byte[1024];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The file is read in 1 KB chunks until read returns -1; a read of zero bytes is
            // skipped and does not end the loop.
            while (true) {
                n = fis.read(buf);
                if (n != -1) {
                    if(n > 0){
                        md5.update(buf, 0, n);
                    }
                }else{
                    break;
                }
            }
            byte[] b = md5.digest();
            strResult = ByteEncoder.encode(b);
        } catch (Exception e) {
            try {
                if(fis != null){
                    fis.close();
                }
            } catch (Exception ee) {
            }
        }finally{
            try {
                if(fis != null){
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return strResult;
    }

    /*
     * @param input 需要被加密的字节数组
     */
    public static String md5(byte[] input) {
        if (null == input) {
            return "";
        }

        // If digesting fails, the empty string is returned, the same as for null input.
        String mHashCode = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(input);
            byte[] data = digest.digest();
            mHashCode = ByteEncoder.encode(data);
        } catch (Exception ex) {
        }

        return mHashCode;
    }

}
