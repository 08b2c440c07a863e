// Stand-in for the maker's native libtermius crypto (not obtainable): key generation (X25519 pairs
// and 32-byte symmetric keys, Bouncy Castle) and the version byte that starts every ciphertext.
package com.valmenex.termius.libtermius.crypto;

import org.bouncycastle.math.ec.rfc7748.X25519;

import java.security.SecureRandom;

public final class Utils {

    static final SecureRandom RANDOM = new SecureRandom();

    private Utils() {
    }

    public static KeyPair generateKeyPair() {
        byte[] privateKey = new byte[X25519.SCALAR_SIZE];
        byte[] publicKey = new byte[X25519.POINT_SIZE];
        X25519.generatePrivateKey(RANDOM, privateKey);
        X25519.generatePublicKey(privateKey, 0, publicKey, 0);
        return new KeyPair(publicKey, privateKey);
    }

    public static byte[] generateEncryptionKey() {
        byte[] key = new byte[CryptoSystem.KEY_SIZE];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * The format version a ciphertext was written with (its first byte), or -1 for an empty one.
     */
    public static int getVersionFromCiphertext(byte[] ciphertext) {
        if (ciphertext == null || ciphertext.length == 0) {
            return -1;
        }
        return ciphertext[0] & 0xFF;
    }
}
