/*
 * Stores byte values unencrypted as Base64 text in the given preferences. EncryptionSelector falls
 * back to it when no key-store cipher applies, and init has nothing to prepare.
 */
package com.server.auditor.ssh.client.crypto.keystore;

import android.util.Base64;

import com.server.auditor.ssh.client.app.AppPreferences;
import com.server.auditor.ssh.client.crypto.HexUtils;

public final class PlainKeyStorage extends SecureStorage {

    private final AppPreferences preferences;

    /**
     * Base64.NO_WRAP keeps line breaks out of the string. decode must use the same flag.
     */
    private final String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private final byte[] decode(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    @Override
    public AppPreferences getPreferences() {
        return this.preferences;
    }

    @Override
    public byte[] read(String keyName, byte[] defaultValue) {
        // read, write and remove all map the name through HexUtils.toKey, so all three reach the same
        // entry.
        String key = HexUtils.toKey(keyName);
        String value  = getPreferences().getString(key, "");
        // A missing entry comes back as the empty default above, so both missing and empty values
        // return defaultValue.
        boolean nullOrEmpty = value == null || value.length() == 0     ? true : false;
        byte[] actualValue = defaultValue;
        if (!nullOrEmpty) {
            try {
                actualValue = this.decode(value);
            } catch (Throwable e) {
                actualValue = defaultValue;
            }
        }
        return actualValue;
    }

    @Override
    public void init() {
    }

    @Override
    public void write(String keyName, byte[] value) {
        String key = HexUtils.toKey(keyName);
        getPreferences().edit().putString(key, this.encode(value)).apply();
    }

    @Override
    public void remove(String keyName) {
        String key = HexUtils.toKey(keyName);
        getPreferences().edit().remove(key).apply();
    }

    public PlainKeyStorage(AppPreferences preferences) {
        this.preferences = preferences;
    }
}
