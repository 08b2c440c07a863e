package com.server.auditor.ssh.client.crypto.keystore;

import android.content.SharedPreferences;

/**
 * Byte values kept under names in a preference file: encrypted with a key of the Android KeyStore
 * where the device has one (RsaKeyStoreCipher, AesGcmKeyStoreCipher), Base64 only otherwise
 * (PlainKeyStorage). EncryptionSelector picks the backend.
 */
public abstract class SecureStorage {

    /**
     * The preference file that holds the stored values.
     */
    public abstract SharedPreferences getPreferences();

    /**
     * Makes the backend ready (creates its KeyStore key on first use); throws when it cannot be
     * used, so the selector can fall back to plain storage.
     */
    public abstract void init();

    /**
     * The value stored under the name, or defaultValue when there is none or it cannot be read.
     */
    public abstract byte[] read(String key, byte[] defaultValue);

    public abstract void write(String key, byte[] value);

    public abstract void remove(String key);
}
