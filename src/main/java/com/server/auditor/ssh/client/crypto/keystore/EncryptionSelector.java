/*
 * Chooses how secure settings are encrypted and fixes that choice on first use. The SDK level seen
 * on the first call is stored under "encrypted_storage_api_int" and reused afterwards, so later OS
 * upgrades do not change the cipher. A stored level below 23 selects the RSA key-store cipher and
 * 23 or above selects AES-GCM. A stored 0 or a null key store selects unencrypted PlainKeyStorage.
 */
package com.server.auditor.ssh.client.crypto.keystore;

import com.server.auditor.ssh.client.app.AppPreferences;

import java.security.KeyStore;

public final class EncryptionSelector {

    private final String storageVersionKey = "encrypted_storage_api_int";

    public final SecureStorage select(KeyStore keyStore, AppPreferences secureSettings, int sdkInt) {
        SecureStorage secureStorageCipher;
        try {
            int actualVersion;
            if (!secureSettings.contains(this.storageVersionKey)) {
                secureSettings.edit().putInt(this.storageVersionKey, sdkInt).apply();
                actualVersion = sdkInt;
            } else {
                actualVersion = secureSettings.getInt(this.storageVersionKey, sdkInt);
            }

            // A stored level above the running one throws. For example, 30 stored while running 28
            // throws, and the catch below turns that into plain storage.
            if (actualVersion > sdkInt) {
                throw new SdkVersionException("Actual sdk version is lower than currently uses " + actualVersion + "/" + sdkInt + ".");
            }

            if (actualVersion != 0 && keyStore != null) {
                if (actualVersion < 23) {
                    secureStorageCipher = new RsaKeyStoreCipher(keyStore, secureSettings);
                } else {
                    secureStorageCipher = new AesGcmKeyStoreCipher(keyStore, secureSettings);
                }
            } else {
                // Writing 0 makes later calls keep choosing plain storage, even once a key store
                // is available.
                secureSettings.edit().putInt(this.storageVersionKey, 0).apply();
                secureStorageCipher = new PlainKeyStorage(secureSettings);
            }

            secureStorageCipher.init();
        } catch (Throwable e) {
            // Any throwable lands here, including failures in the cipher constructors or init and
            // the SdkVersionException above. The level is pinned to 0 so later calls pick plain
            // storage directly. PlainKeyStorage.init is empty, so this fallback does not fail at
            // init.
            secureSettings.edit().putInt(this.storageVersionKey, 0).apply();
            secureStorageCipher = new PlainKeyStorage(secureSettings);
            secureStorageCipher.init();
        }
        return secureStorageCipher;
    }
}
