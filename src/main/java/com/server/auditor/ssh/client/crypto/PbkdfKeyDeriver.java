package com.server.auditor.ssh.client.crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives the account's local keys from its password with PBKDF2 (HMAC-SHA256, 256-bit keys) and
 * one of the Base64 salts the server keeps for the account.
 */
public class PbkdfKeyDeriver {

    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;

    private byte[] derive(String password, String base64Salt) {
        byte[] salt = Base64.decode(base64Salt, Base64.DEFAULT);
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

    /**
     * The encryption key, from the account's salt.
     */
    public SecretKey deriveKeyForSalt(String password, String base64Salt) {
        return new SecretKeySpec(derive(password, base64Salt), "AES");
    }

    /**
     * The MAC key, from the account's HMAC salt.
     */
    public SecretKey deriveKey(String password, String base64Salt) {
        return new SecretKeySpec(derive(password, base64Salt), "HmacSHA256");
    }
}
