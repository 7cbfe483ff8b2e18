/*
 * Stand-in for the cloud: how its social-TV services check a request's signature (opaque = hex
 * HMAC-SHA1, keyed by the secret, of "path?query&token=TOKEN"; an empty secret signs as "") and
 * encrypt a secret for the phone (AES/CBC/NoPadding, zero IV, Base64; text of whole 16-byte blocks).
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudSigning {

    /** True when the request's opaque is the signature of its path and query under token and secret. */
    public static boolean valid(HttpExchange ex, String token, String secret) {
        String raw = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
        int at = raw.lastIndexOf("&opaque=");
        if (at < 0 || token == null || secret == null) return false;
        String base = raw.substring(0, at);
        String signed = base.contains("&token=") ? base : base + "&token=" + token;
        return raw.substring(at + "&opaque=".length()).equals(sign(signed, secret));
    }

    public static String sign(String content, String secret) {
        if (secret.isEmpty()) return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(content.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(new byte[16]));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
