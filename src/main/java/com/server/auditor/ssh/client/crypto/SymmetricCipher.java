package com.server.auditor.ssh.client.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A text cipher over a symmetric key. Encrypted data is laid out as
 * [IV (16 bytes)][AES/CBC/PKCS5 ciphertext][HMAC-SHA256 of IV and ciphertext (32 bytes)].
 */
public abstract class SymmetricCipher {

    private static final int IV_LENGTH = 16;
    private static final int MAC_LENGTH = 32;

    protected final Object keySource;

    protected SymmetricCipher(Object keySource) {
        this.keySource = keySource;
    }

    public abstract String encrypt(String text);

    public abstract String decrypt(String encrypted);

    /**
     * Checks the MAC with macKey, then decrypts with key and returns the UTF-8 text. A wrong MAC
     * or a short input throws.
     */
    protected String decryptData(byte[] data, SecretKey key, SecretKey macKey) throws GeneralSecurityException {
        if (data.length < IV_LENGTH + MAC_LENGTH) {
            throw new GeneralSecurityException("Encrypted data is too short.");
        }
        int macStart = data.length - MAC_LENGTH;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(macKey);
        mac.update(data, 0, macStart);
        byte[] expected = mac.doFinal();
        if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(data, macStart, data.length))) {
            throw new GeneralSecurityException("MAC check failed.");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, macStart - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
