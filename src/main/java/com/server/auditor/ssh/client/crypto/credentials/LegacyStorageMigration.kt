/*
 * Moves credentials from an older preferences store into a SecureStorage picked by API level, then
 * deletes them from the older store. StorageSelector chooses the storage from an SDK version it
 * records on first use. If choosing or initialising fails, it falls back to PlainStorage, which
 * keeps Base64 text in preferences. migrate turns hex secrets into bytes with hexToBytes and other
 * strings into UTF-8, writes them through that storage, and queues each removal on one editor
 * applied at the end. S3 entries are first decrypted with LocalAesCipher, keyed by the migrated
 * local secret.
 */
package com.server.auditor.ssh.client.crypto.credentials

import android.os.Build
import android.util.Base64
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.crypto.SymmetricCipher
import com.server.auditor.ssh.client.crypto.keystore.AesGcmKeyStoreCipher
import com.server.auditor.ssh.client.crypto.keystore.RsaKeyStoreCipher
import com.server.auditor.ssh.client.crypto.keystore.SdkVersionException
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec

class LegacyStorageMigration : StorageMigration {

    /**
     * Chooses the storage once per migrate call; the recorded SDK value decides which cipher later
     * reads expect.
     */
    private class StorageSelector {
        private val SDK_VERSION_KEY = "encrypted_storage_api_int"

        fun createStorage(store: KeyStore?, preferences: AppPreferences, currentSdk: Int): SecureStorage {
            var storage: SecureStorage
            try {
                val previouslySdk: Int

                // The first run records the current SDK, so later runs keep the same backend after
                // OS upgrades; for example, recorded 21 and current 28 still gives
                // RsaKeyStoreCipher.
                if (!preferences.contains(SDK_VERSION_KEY)) {
                    preferences.edit().putInt(SDK_VERSION_KEY, currentSdk).apply()
                    previouslySdk = currentSdk
                } else {
                    previouslySdk = preferences.getInt(SDK_VERSION_KEY, currentSdk)
                }

                // A recorded SDK above the running one lands in the catch below, which switches to
                // plain storage.
                if (previouslySdk > currentSdk)
                    throw SdkVersionException("Actual sdk version is lower than currently uses $previouslySdk/$currentSdk.")

                // A recorded 0 marks an earlier fallback, so once the catch stores 0, every later
                // run stays on PlainStorage; API level 23 and up gets AES-GCM, anything lower gets
                // RSA.
                storage =
                    if (previouslySdk == 0 || store == null)
                        PlainStorage(preferences)
                    else if (previouslySdk < Build.VERSION_CODES.M)
                        RsaKeyStoreCipher(store, preferences)
                    else
                        AesGcmKeyStoreCipher(store, preferences)
                // Init failures are caught too, so a keystore that cannot initialise also ends in
                // plain storage.
                storage.init()
            } catch (err: Throwable) {
                // Fall back to unencrypted storage and remember that choice
                preferences.edit().putInt(SDK_VERSION_KEY, 0).apply()
                storage = PlainStorage(preferences)
                storage.init()
            }
            return storage
        }

    }

    /**
     * Stores values as NO_WRAP Base64 strings in preferences with no encryption; init does
     * nothing.
     */
    private class PlainStorage(private val preferences: AppPreferences) : SecureStorage() {

        private fun encodeBase64(bytes: ByteArray): String {
            return Base64.encodeToString(bytes, Base64.NO_WRAP)
        }

        private fun decodeBase64(text: String): ByteArray {
            return Base64.decode(text, Base64.NO_WRAP)
        }

        override fun getPreferences(): AppPreferences {
            return preferences
        }

        override fun write(key: String, bytes: ByteArray) {
            getPreferences().edit().putString(key, encodeBase64(bytes)).apply()
        }

        /**
         * Returns the caller's bytes when the key is missing, empty or not valid Base64, so
         * callers pass their default in that argument.
         */
        override fun read(key: String, bytes: ByteArray): ByteArray {
            var result = bytes
            val encrypted = getPreferences().getString(key, "")
            if (encrypted.isNullOrEmpty()) return result
            try {
                result = decodeBase64(encrypted)
            } catch (err: Throwable) {
                //ignore
            }
            return result
        }

        override fun remove(key: String) {
            getPreferences().edit().remove(key).apply()
        }

        override fun init() {
        }

    }

    companion object HexCodec {

        /**
         * Reads two characters per byte, high nibble first: "0aff" gives length 2, with 0x0a = 10
         * and 0xff = 255, which toByte stores as -1.
         */
        fun hexToBytes(hex: String): ByteArray {
            val len = hex.length
            val bytes = ByteArray(len / 2)
            var i = 0
            while (i < len) {
                bytes[i / 2] =
                    ((Character.digit(hex[i], 16) shl 4)
                            + Character.digit(hex[i + 1], 16)).toByte()
                i += 2
            }
            return bytes
        }

    }

    /**
     * Only decrypt is used during migration; encrypt always throws.
     */
    private class LocalAesCipher(private val keyBytes: ByteArray) : SymmetricCipher(null) {

        override fun encrypt(text: String): String {
            throw java.lang.IllegalStateException("Local encryption is not available.")
        }

        /**
         * The legacy values are standard Base64, so this uses DEFAULT, not NO_WRAP. The same key
         * goes in both key arguments of decryptData, and any exception gives an empty string.
         */
        override fun decrypt(encrypted: String): String {
            return try {
                val secretKey = SecretKeySpec(keyBytes, "AES")
                val decodedValue = Base64.decode(encrypted, Base64.DEFAULT)
                decryptData(decodedValue, secretKey, secretKey)
            } catch (e: Exception) {
                ""
            }
        }

    }

    override fun migrate(
        store: KeyStore?,
        preferences: AppPreferences,
        legacyPreferences: AppPreferences
    ) {
        // Storage is created before anything is read, so every write below goes to the one backend
        // StorageSelector chose.
        val storage = StorageSelector().createStorage(
            store, preferences, Build.VERSION.SDK_INT
        )

        // Removals only take effect at editor.apply() at the end, so an exception partway leaves
        // every legacy entry in place while entries already written stay in the new storage.
        val editor = legacyPreferences.edit()

        val keyLocalSecret = "local_secret_key"
        val localSecretHex = legacyPreferences.getString(keyLocalSecret, "")
        // Hex secrets are stored as raw bytes under their old key names, while the SA_* strings
        // below are stored as UTF-8 under new api_* names.
        if (!localSecretHex.isNullOrEmpty()) {
            val bytes = hexToBytes(localSecretHex)
            storage.write(keyLocalSecret, bytes)
            editor.remove(keyLocalSecret)
        }

        val keyRemoteSecret = "remote_secret_key"
        val remoteSecretHex = legacyPreferences.getString(keyRemoteSecret, "")
        if (!remoteSecretHex.isNullOrEmpty()) {
            val bytes = hexToBytes(remoteSecretHex)
            storage.write(keyRemoteSecret, bytes)
            editor.remove(keyRemoteSecret)
        }

        val keyRemoteHmacSecret = "remote_hmac_secret_key"
        val remoteHmacSecretHex = legacyPreferences.getString(keyRemoteHmacSecret, "")
        if (!remoteHmacSecretHex.isNullOrEmpty()) {
            val bytes = hexToBytes(remoteHmacSecretHex)
            storage.write(keyRemoteHmacSecret, bytes)
            editor.remove(keyRemoteHmacSecret)
        }

        val keySAKey = "SA_KEY"
        val saKey = legacyPreferences.getString(keySAKey, "")
        if (!saKey.isNullOrEmpty()) {
            val bytes = saKey.toByteArray(Charsets.UTF_8)
            storage.write("api_authorization", bytes)
            editor.remove(keySAKey)
        }

        val keySAUsername = "SA_USERNAME"
        val saUsername = legacyPreferences.getString(keySAUsername, "")
        if (!saUsername.isNullOrEmpty()) {
            val bytes = saUsername.toByteArray(Charsets.UTF_8)
            storage.write("api_username", bytes)
            editor.remove(keySAUsername)
        }

        val keySASalt = "SA_SALT"
        val saSalt = legacyPreferences.getString(keySASalt, "")
        if (!saSalt.isNullOrEmpty()) {
            val bytes = saSalt.toByteArray(Charsets.UTF_8)
            storage.write("api_salt", bytes)
            editor.remove(keySASalt)
        }

        val keySAHmacSalt = "SA_HMAC_SALT"
        val saHmacSalt = legacyPreferences.getString(keySAHmacSalt, "")
        if (!saHmacSalt.isNullOrEmpty()) {
            val bytes = saHmacSalt.toByteArray(Charsets.UTF_8)
            storage.write("api_hmac_salt", bytes)
            editor.remove(keySAHmacSalt)
        }

        val keyPinScreenIntentCode = "pin_screen_intent_code"
        val pinScreenIntentCode = legacyPreferences.getString(keyPinScreenIntentCode, "")
        if (!pinScreenIntentCode.isNullOrEmpty()) {
            val bytes = pinScreenIntentCode.toByteArray(Charsets.UTF_8)
            storage.write(keyPinScreenIntentCode, bytes)
            editor.remove(keyPinScreenIntentCode)
        }

        val keyPinScreenLockCode = "pin_screen_lock_code"
        val pinScreenLockCode = legacyPreferences.getString(keyPinScreenLockCode, "")
        if (!pinScreenLockCode.isNullOrEmpty()) {
            val bytes = pinScreenLockCode.toByteArray(Charsets.UTF_8)
            storage.write(keyPinScreenLockCode, bytes)
            editor.remove(keyPinScreenLockCode)
        }

        // The local secret is still held in localSecretHex even though its removal is queued, and
        // is needed here as the AES key for the three S3 entries.
        if (!localSecretHex.isNullOrEmpty()) {
            val keyBytes = hexToBytes(localSecretHex!!)
            val symmetricCipher = LocalAesCipher(keyBytes)

            val keyS3Access = "key_access_s3"
            val s3Access = legacyPreferences.getString(keyS3Access, "")
            if (!s3Access.isNullOrEmpty()) {
                // A failed decrypt yields "", so an empty value is written under the new name and
                // the legacy entry is still removed.
                val decrypted = symmetricCipher.decrypt(s3Access!!)
                val bytes = decrypted.toByteArray(Charsets.UTF_8)
                storage.write("aws_access_key", bytes)
                editor.remove(keyS3Access)
            }

            val keyS3Secret = "key_secret_s3"
            val s3Secret = legacyPreferences.getString(keyS3Secret, "")
            if (!s3Secret.isNullOrEmpty()) {
                val decrypted = symmetricCipher.decrypt(s3Secret!!)
                val bytes = decrypted.toByteArray(Charsets.UTF_8)
                storage.write("aws_secret_key", bytes)
                editor.remove(keyS3Secret)
            }

            val keyS3BucketName = "key_aws_bucket_name"
            val s3BucketName = legacyPreferences.getString(keyS3BucketName, "")
            if (!s3BucketName.isNullOrEmpty()) {
                val decrypted = symmetricCipher.decrypt(s3BucketName!!)
                val bytes = decrypted.toByteArray(Charsets.UTF_8)
                storage.write("aws_s3_bucket_name", bytes)
                editor.remove(keyS3BucketName)
            }
        }

        val fcmPushTokenKey = "fcm_push_token"
        val fcmPushToken = legacyPreferences.getString(fcmPushTokenKey, "")
        if (!fcmPushToken.isNullOrEmpty()) {
            val bytes = fcmPushToken.toByteArray(Charsets.UTF_8)
            storage.write(fcmPushTokenKey, bytes)
            editor.remove(fcmPushTokenKey)
        }

        // Applies all queued legacy removals in one batch.
        editor.apply()
    }


}
