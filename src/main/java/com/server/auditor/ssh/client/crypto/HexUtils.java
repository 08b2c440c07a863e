package com.server.auditor.ssh.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Hex forms used for storage key names, the PIN and lock-pattern values and the account password
 * sent to the server.
 */
public final class HexUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    /**
     * Upper-case hex, two digits per byte: {0x0A, 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Hex of the UTF-8 bytes of the text: "ab" gives "6162".
     */
    public static String stringToHex(String text) {
        return bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The one spelling of a hex string (upper case), so "6a" and "6A" name the same entry.
     */
    public static String normalize(String value) {
        return value.toUpperCase(Locale.US);
    }

    /**
     * Preference key under which a secure-storage entry of this name is kept.
     */
    public static String toKey(String keyName) {
        return normalize(keyName);
    }

    /**
     * Stored form of a PIN code and of the disabled-PIN marker.
     */
    public static String encodePinCode(String code) {
        return normalize(code);
    }

    /**
     * Stored form of a lock pattern and of the disabled-pattern marker: the hex of its text.
     */
    public static String encodeLockPattern(String pattern) {
        return stringToHex(pattern);
    }

    /**
     * The account password as it is sent to the server: the hex SHA-256 of its UTF-8 bytes, so
     * the plain password never leaves the device. No password is taken as "".
     */
    public static String hash(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return bytesToHex(digest.digest((password == null ? "" : password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
