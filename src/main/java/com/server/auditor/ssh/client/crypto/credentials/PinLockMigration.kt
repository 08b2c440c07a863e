/*
 * Sets the stored pin-lock entries to a consistent state in the storage chosen from the recorded
 * SDK value. It reads the stored code and pattern, passing the disabled markers as defaults. Then
 * it takes one of three paths: it marks the pattern disabled in hex form, moves a pattern over
 * from a separate lock-pattern preferences file, or writes both disabled markers.
 */
package com.server.auditor.ssh.client.crypto.credentials

import android.content.Context
import android.os.Build
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.crypto.keystore.EncryptionSelector
import java.security.KeyStore

class PinLockMigration : StorageMigration {
    override fun migrate(
        store: KeyStore?,
        preferences: AppPreferences,
        legacyPreferences: AppPreferences
    ) {
        val disabledCode = HexUtils.normalize("disabled_pin_code")
        val disabledPatten = HexUtils.normalize("disabled_lock_pattern")
        val disabledPattenHex = HexUtils.stringToHex("disabled_lock_pattern")

        val lockStorageKey = "70696E5F73637265656E5F6C6F636B5F636F6465"
        val codeStorageKey = "70696E5F73637265656E5F696E74656E745F636F6465"

        // Uses the SDK value that StorageSelector recorded, so the same backend that wrote the
        // entries reads them; with no recorded value it uses the running SDK.
        val storage = EncryptionSelector().select(
            store,
            preferences,
            preferences.getInt(
                "encrypted_storage_api_int",
                Build.VERSION.SDK_INT
            )
        )

        val storedCode = storage.read(codeStorageKey, disabledCode.toByteArray(Charsets.UTF_8))
        val storedPattern = storage.read(lockStorageKey, disabledPatten.toByteArray(Charsets.UTF_8))
        // A code is set but the pattern equals the disabled marker, so the pattern is rewritten as
        // the hex form of that marker.
        if (!storedCode.contentEquals(disabledCode.toByteArray(Charsets.UTF_8))
            && storedPattern.contentEquals(disabledPatten.toByteArray(Charsets.UTF_8))) {
            storage.write(lockStorageKey, disabledPattenHex.toByteArray(Charsets.UTF_8))
        } else if (!storedPattern.contentEquals(disabledPatten.toByteArray(Charsets.UTF_8))) {
            val sharedPrefName = "android-lockpattern_a6eedbe5-1cf9-4684-8134-ad4ec9f6a131"
            val alpPrefs = TermiusApplication.getAppContext().getSharedPreferences(sharedPrefName, Context.MODE_PRIVATE)
            val patternKey = "alp.pkey.sys.pattern"
            val patternHex = alpPrefs?.getString(patternKey, disabledPattenHex) ?: disabledPattenHex
            if (patternHex != disabledPattenHex) {
                storage.write(lockStorageKey, patternHex.toByteArray(Charsets.UTF_8))
            }
            alpPrefs.edit().clear().apply()
        } else {
            storage.write(codeStorageKey, disabledCode.toByteArray(Charsets.UTF_8))
            storage.write(lockStorageKey, disabledPattenHex.toByteArray(Charsets.UTF_8))
        }

    }

}
