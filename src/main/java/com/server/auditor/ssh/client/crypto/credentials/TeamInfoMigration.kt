/*
 * Moves two team-info strings out of a plain preferences store into a SecureStorage picked by API
 * level. migrate gets its storage from StorageFactory, writes each non-empty value under a new
 * lowercase key, and queues removal of the old key on one editor that is applied at the end.
 * StorageFactory records the first SDK level it sees in securePrefs and uses it to choose plain,
 * RSA keystore or AES-GCM keystore storage. Any failure during that choice or during init stores
 * level 0 and returns PlainStorage, which keeps Base64 strings in securePrefs.
 */
package com.server.auditor.ssh.client.crypto.credentials

import android.os.Build
import android.util.Base64
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.crypto.keystore.AesGcmKeyStoreCipher
import com.server.auditor.ssh.client.crypto.keystore.RsaKeyStoreCipher
import com.server.auditor.ssh.client.crypto.keystore.SdkVersionException
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import java.security.KeyStore

class TeamInfoMigration : StorageMigration {

    /**
     * Moves team name and owner from plain prefs into secure storage. A blank or missing value is
     * left untouched. If write throws, the pending removals are never applied, so the plain copies
     * survive.
     */
    override fun migrate(store: KeyStore?, securePrefs: AppPreferences, prefs: AppPreferences) {
        val editor = prefs.edit()
        val storage = StorageFactory().create(store, securePrefs, Build.VERSION.SDK_INT)
        val teamName = prefs.getString("TEAM_INFO_NAME", "")

        if (!teamName.isNullOrEmpty()) {
            // The new key differs from the old one, so removing the old key later cannot delete
            // the value just written.
            storage.write("team_info_name", teamName.toByteArray())
            editor.remove("TEAM_INFO_NAME")
        }

        val teamOwner = prefs.getString("TEAM_INFO_OWNER", "")

        if (!teamOwner.isNullOrEmpty()) {
            storage.write("team_info_owner", teamOwner.toByteArray())
            editor.remove("TEAM_INFO_OWNER")
        }

        editor.apply()
    }

    private class StorageFactory {

        private val sdkKey = "encrypted_storage_api_int"

        // Falls back to unencrypted storage when the keystore-backed one cannot be initialized
        fun create(store: KeyStore?, prefs: AppPreferences, sdkInt: Int): SecureStorage {
            return runCatching {
                // The level is stored only once, so later runs keep using the level from the first
                // run. For example, the first run on SDK 30 stores 30 and returns 30.
                val storageApiInt = if (!prefs.contains(sdkKey)) {
                    prefs.edit().putInt(sdkKey, sdkInt).apply()
                    sdkInt
                } else prefs.getInt(sdkKey, sdkInt)
                // If 30 is stored and the device reports 29, this throws, and recover below turns
                // the throw into plain storage.
                if (storageApiInt > sdkInt) {
                    throw SdkVersionException(
                        "Actual sdk version is lower than currently uses " +
                                "${storageApiInt}/${sdkInt}."
                    )
                }
                when {
                    // Stored 0 marks an earlier fallback, so plain storage stays chosen on every
                    // later run.
                    store == null || storageApiInt == 0 -> PlainStorage(prefs)
                    // The stored level picks the cipher, not the current SDK, so a device that has
                    // since moved past M keeps the RSA cipher.
                    storageApiInt < Build.VERSION_CODES.M -> RsaKeyStoreCipher(store, prefs)
                    else -> AesGcmKeyStoreCipher(store, prefs)
                }.apply { init() }
            }.recover {
                // Resetting to 0 makes the next create pick PlainStorage straight away through the
                // store == null || storageApiInt == 0 branch.
                prefs.edit().putInt(sdkKey, 0).apply()
                PlainStorage(prefs).apply { init() }
            }.getOrThrow()
        }
    }

    private class PlainStorage(
        private val prefs: AppPreferences
    ) : SecureStorage() {
        override fun getPreferences() = prefs

        override fun remove(key: String) {
            prefs.edit().remove(key).apply()
        }

        override fun read(key: String, defaultValue: ByteArray): ByteArray {
            val value = prefs.getString(key, "")
            return if (value.isNullOrEmpty()) {
                defaultValue
            } else {
                // Text that is not valid Base64 makes decode throw, so the caller gets
                // defaultValue instead.
                runCatching { value.decode() }.getOrDefault(defaultValue)
            }
        }

        /**
         * Plain storage has no key material, so there is nothing to prepare.
         */
        override fun init() {}
        override fun write(key: String, value: ByteArray) {
            prefs.edit().putString(key, value.encode()).apply()
        }

        private fun ByteArray.encode() = Base64.encodeToString(this, Base64.NO_WRAP)
        private fun String.decode() = Base64.decode(this, Base64.NO_WRAP)
    }

}
