package com.server.auditor.ssh.client.crypto.credentials

import android.os.Build
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.crypto.keystore.EncryptionSelector
import java.security.KeyStore

/**
 * Moves the lock timer from the old preference file into secure storage, under the hex form of its
 * name that PrefsKeyMigration gives every key, where the security settings and the PIN lock read
 * it.
 */
class LockSettingsMigrator : StorageMigration {

    override fun migrate(
        store: KeyStore?,
        preferences: AppPreferences,
        legacyPreferences: AppPreferences
    ) {
        val keyPinCodeTime = "pin_code_time"
        // Stored as an int by old versions and as a string after TimerValuesMigration.
        val pinCodeTime = legacyPreferences.all[keyPinCodeTime] ?: return

        val storage = EncryptionSelector().select(
            store,
            preferences,
            preferences.getInt("encrypted_storage_api_int", Build.VERSION.SDK_INT)
        )
        val storageKey = HexUtils.normalize(HexUtils.stringToHex(keyPinCodeTime))
        storage.write(storageKey, pinCodeTime.toString().toByteArray(Charsets.UTF_8))
        legacyPreferences.edit().remove(keyPinCodeTime).apply()
    }

}
