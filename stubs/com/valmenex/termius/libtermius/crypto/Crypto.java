// Stand-in for the maker's native libtermius crypto (not obtainable), on Bouncy Castle. The crypto
// systems it builds:
// - FromPassword: key = Argon2id(password, salt);
// - FromKeyPair: key = HKDF-SHA256(X25519(private key, public key)), so a pair of one's own keys
//   gives one's own box and (other's public, own private) the box shared with the other side;
// - ForMember: the encrypted key is opened with the FromKeyPair box of the given keys and becomes
//   the system's key (a team key, or the personal encryption key).
package com.valmenex.termius.libtermius.crypto;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.math.ec.rfc7748.X25519;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class Crypto {

    private static final byte[] BOX_INFO = "libtermius box v4".getBytes(StandardCharsets.UTF_8);
    private static final int PASSWORD_ITERATIONS = 2;
    private static final int PASSWORD_MEMORY_KIB = 19 * 1024;
    private static final int MIN_SALT_SIZE = 8;

    private Crypto() {
    }

    /**
     * Checks that the primitives work (a key agreement of a fresh pair); false when they do not.
     */
    public static boolean Init() {
        try {
            KeyPair pair = Utils.generateKeyPair();
            return boxKey(pair.getPublicKey(), pair.getPrivateKey()) != null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    static byte[] boxKey(byte[] publicKey, byte[] privateKey) {
        if (publicKey == null || privateKey == null
                || publicKey.length != X25519.POINT_SIZE || privateKey.length != X25519.SCALAR_SIZE) {
            return null;
        }
        byte[] shared = new byte[X25519.POINT_SIZE];
        if (!X25519.calculateAgreement(privateKey, 0, publicKey, 0, shared, 0)) {
            return null;
        }
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(shared, null, BOX_INFO));
        byte[] key = new byte[CryptoSystem.KEY_SIZE];
        hkdf.generateBytes(key, 0, key.length);
        Arrays.fill(shared, (byte) 0);
        return key;
    }

    public static final class Systems {

        private Systems() {
        }

        public static CryptoSystem FromKeyPair(KeyPair keyPair) {
            if (keyPair == null) {
                return new CryptoSystem(null, CryptoSystem.ERROR_NO_KEY);
            }
            return new CryptoSystem(boxKey(keyPair.getPublicKey(), keyPair.getPrivateKey()), CryptoSystem.ERROR_NONE);
        }

        public static CryptoSystem FromPassword(byte[] password, byte[] salt) {
            if (password == null || salt == null || salt.length < MIN_SALT_SIZE) {
                return new CryptoSystem(null, CryptoSystem.ERROR_BAD_INPUT);
            }
            Argon2BytesGenerator argon2 = new Argon2BytesGenerator();
            argon2.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                    .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                    .withIterations(PASSWORD_ITERATIONS)
                    .withMemoryAsKB(PASSWORD_MEMORY_KIB)
                    .withParallelism(1)
                    .withSalt(salt)
                    .build());
            byte[] key = new byte[CryptoSystem.KEY_SIZE];
            argon2.generateBytes(password, key);
            return new CryptoSystem(key, CryptoSystem.ERROR_NONE);
        }

        public static CryptoSystem ForMember(byte[] publicKey, byte[] privateKey, byte[] encryptedKey) {
            return ForMember(new KeyPair(publicKey, privateKey), encryptedKey);
        }

        public static CryptoSystem ForMember(KeyPair keyPair, byte[] encryptedKey) {
            CryptoSystem box = FromKeyPair(keyPair);
            byte[] key = box.decrypt(encryptedKey);
            int error = box.getLastErrorAndDispose();
            if (error != CryptoSystem.ERROR_NONE || key == null || key.length != CryptoSystem.KEY_SIZE) {
                return new CryptoSystem(null, error != CryptoSystem.ERROR_NONE ? error : CryptoSystem.ERROR_BAD_INPUT);
            }
            return new CryptoSystem(key, CryptoSystem.ERROR_NONE);
        }
    }
}
