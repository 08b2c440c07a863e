package com.server.auditor.ssh.client.app

import com.server.auditor.ssh.client.crypto.HexUtils
import com.server.auditor.ssh.client.crypto.keystore.SecureStorage
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import javax.crypto.SecretKey

/**
 * The signed-in account's end-to-end key material, kept in the secure storage (entry names in the
 * hex form PrefsKeyMigration gives every key). EncryptionHelper writes and reads each value under
 * several names:
 * - the personal key pair: withHash (public) and withNonce (private); read as seed/rawKey and
 *   hashedPassword/encryptedKey;
 * - the personal encryption key, encrypted for the pair: withIv; read as mac;
 * - the team key, encrypted for this member: withSalt; read as keyData/iv;
 * - the public key of whoever encrypted the team key: withSeed; read as salt;
 * - the keys derived from the password (the legacy encryption's secret and HMAC keys):
 *   withPublicKey, withCipherKey;
 * - the private key encrypted under a new password (setPassphrase), for the password change.
 */
class CryptoConfig {

    private val preferences: AppPreferences2
        get() = AppPreferences2.getInstance()

    private val storage: SecureStorage
        get() = preferences.secureStorage

    private fun read(name: String): ByteArray? {
        val bytes = storage.read(key(name), null)
        return if (bytes == null || bytes.isEmpty()) null else bytes
    }

    private fun write(name: String, bytes: ByteArray?) {
        if (bytes == null) storage.remove(key(name)) else storage.write(key(name), bytes)
    }

    val apiKey: ApiKey?
        get() = preferences.apiKey

    val isSynced: Boolean
        get() = preferences.isSyncEnabled

    val isEnabled: Boolean
        get() = read(ENABLED)?.let { it[0].toInt() == 1 } ?: false

    val rawKey: ByteArray?
        get() = read(PUBLIC_KEY)

    val seed: ByteArray?
        get() = read(PUBLIC_KEY)

    val encryptedKey: ByteArray?
        get() = read(PRIVATE_KEY)

    val hashedPassword: ByteArray?
        get() = read(PRIVATE_KEY)

    val mac: ByteArray?
        get() = read(PERSONAL_KEY)

    val keyData: ByteArray?
        get() = read(TEAM_KEY)

    val iv: ByteArray?
        get() = read(TEAM_KEY)

    val salt: ByteArray?
        get() = read(TEAM_KEY_SENDER)

    fun withHash(publicKey: ByteArray?) = write(PUBLIC_KEY, publicKey)

    fun withNonce(privateKey: ByteArray?) = write(PRIVATE_KEY, privateKey)

    fun withIv(encryptedPersonalKey: ByteArray?) = write(PERSONAL_KEY, encryptedPersonalKey)

    fun withSalt(encryptedTeamKey: ByteArray?) = write(TEAM_KEY, encryptedTeamKey)

    fun withSeed(senderPublicKey: ByteArray?) = write(TEAM_KEY_SENDER, senderPublicKey)

    fun withEnabled(enabled: Boolean) = write(ENABLED, byteArrayOf(if (enabled) 1 else 0))

    fun withPublicKey(key: SecretKey) = write(SECRET_KEY, key.encoded)

    fun withCipherKey(key: SecretKey) = write(HMAC_SECRET_KEY, key.encoded)

    fun setPassphrase(encryptedPrivateKey: String) = write(PASSPHRASE, encryptedPrivateKey.toByteArray())

    /** The private key encrypted under the new password, as setPassphrase stored it. */
    val passphrase: String?
        get() = read(PASSPHRASE)?.let { String(it, Charsets.UTF_8) }

    /** Forgets every value above (the account leaves the device). */
    fun clear() = listOf(PUBLIC_KEY, PRIVATE_KEY, PERSONAL_KEY, TEAM_KEY, TEAM_KEY_SENDER, ENABLED, SECRET_KEY,
        HMAC_SECRET_KEY, PASSPHRASE).forEach { write(it, null) }

    private companion object {
        const val PUBLIC_KEY = "personal_public_key"
        const val PRIVATE_KEY = "personal_private_key"
        const val PERSONAL_KEY = "personal_encryption_key"
        const val TEAM_KEY = "team_encryption_key"
        const val TEAM_KEY_SENDER = "team_encryption_key_sender"
        const val ENABLED = "encryption_enabled"
        const val SECRET_KEY = "remote_secret_key"
        const val HMAC_SECRET_KEY = "remote_hmac_secret_key"
        const val PASSPHRASE = "personal_passphrase"

        fun key(name: String): String = HexUtils.normalize(HexUtils.stringToHex(name))
    }
}
