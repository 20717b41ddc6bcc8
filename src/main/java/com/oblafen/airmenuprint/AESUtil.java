/*
 * Converts strings to and from hex-encoded AES ciphertext using the fixed keyValue bytes. Encrypt
 * turns the string's bytes into ciphertext and then into hex; decrypt parses the hex back into
 * bytes, decrypts them and builds a String. Both directions use the platform default charset and
 * the provider's default "AES" transformation, so a round trip depends on the same defaults at
 * both ends.
 */
package com.oblafen.airmenuprint;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final String HEX = "0123456789ABCDEF";
    // 16-byte AES key placeholder
    private static final byte[] keyValue = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encrypt(String value) throws Exception {
        return toHex(encrypt(getRawKey(), value.getBytes()));
    }

    public static String decrypt(String encrypted) throws Exception {
        return new String(decrypt(toByte(encrypted)));
    }

    private static byte[] getRawKey() {
        return new SecretKeySpec(keyValue, "AES").getEncoded();
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        return cipher.doFinal(clear);
    }

    private static byte[] decrypt(byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(keyValue, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        return cipher.doFinal(encrypted);
    }

    public static byte[] toByte(String hexString) {
        // Each byte takes two hex digits, so an odd trailing digit is ignored, and a pair that is
        // not hex throws NumberFormatException.
        byte[] result = new byte[hexString.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }

    public static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        }
        StringBuffer result = new StringBuffer(buf.length * 2);
        for (byte b : buf) {
            appendHex(result, b);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Masking with 15 removes sign extension. For example, byte -1 gives (-1>>4)&15 = 15 and
        // -1&15 = 15, which prints as "FF".
        sb.append(HEX.charAt((b >> 4) & 15)).append(HEX.charAt(b & 15));
    }
}
