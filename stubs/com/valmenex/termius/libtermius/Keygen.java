// Stand-in for the maker's native libtermius Keygen (not obtainable): private-key checks handed on
// to JSch's key parser (PEM RSA/DSA/EC, OpenSSH new format, PuTTY).
package com.valmenex.termius.libtermius;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Keygen {

    /** A private key as read back: its type (0 RSA, 1 DSA, 2 ECDSA, 3 ED25519, -1 unknown) and text. */
    public static class Key {
        private final int mType;
        private final String mPrivateKey;

        Key(int type, String privateKey) {
            mType = type;
            mPrivateKey = privateKey;
        }

        public int getType() {
            return mType;
        }

        public String getPrivateKey() {
            return mPrivateKey;
        }
    }

    private static KeyPair load(String privateKey) throws JSchException {
        return KeyPair.load(new JSch(), privateKey.getBytes(StandardCharsets.UTF_8), null);
    }

    /** True when the key text parses and is protected by a passphrase. */
    public static boolean checkPrivateKeyEncrypted(String privateKey) {
        try {
            KeyPair keyPair = load(privateKey);
            boolean encrypted = keyPair.isEncrypted();
            keyPair.dispose();
            return encrypted;
        } catch (JSchException | RuntimeException e) {
            return false;
        }
    }

    /** True when the key can be opened with the passphrase (an unencrypted key always can). */
    public static boolean checkPrivateKeyEncryptedWithPassword(String privateKey, String password) {
        try {
            KeyPair keyPair = load(privateKey);
            boolean ok = !keyPair.isEncrypted() || (password != null && keyPair.decrypt(password));
            keyPair.dispose();
            return ok;
        } catch (JSchException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Opens the key with oldPassword and writes it out again under newPassword (none when null).
     * Returns type -1 and the text unchanged when the key cannot be opened.
     */
    public static Key resetPrivateKeyPassword(String privateKey, String oldPassword, String newPassword) {
        try {
            KeyPair keyPair = load(privateKey);
            if (keyPair.isEncrypted() && (oldPassword == null || !keyPair.decrypt(oldPassword))) {
                keyPair.dispose();
                return new Key(-1, privateKey);
            }
            int type;
            switch (keyPair.getKeyType()) {
                case KeyPair.RSA:
                    type = 0;
                    break;
                case KeyPair.DSA:
                    type = 1;
                    break;
                case KeyPair.ECDSA:
                    type = 2;
                    break;
                case KeyPair.ED25519:
                    type = 3;
                    break;
                default:
                    type = -1;
            }
            String text = privateKey;
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (newPassword != null && !newPassword.isEmpty()) {
                    keyPair.writePrivateKey(out, newPassword.getBytes(StandardCharsets.UTF_8));
                } else {
                    keyPair.writePrivateKey(out);
                }
                text = out.toString("UTF-8");
            } catch (RuntimeException e) {
                // JSch cannot write some key types (Ed25519); the type is still known.
            }
            keyPair.dispose();
            return new Key(type, text);
        } catch (Exception e) {
            return new Key(-1, privateKey);
        }
    }
}
