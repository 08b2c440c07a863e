package com.server.auditor.ssh.client.crypto

/**
 * Encrypts and decrypts the values of synced fields with the account's keys: an item shared with
 * the team under the team key, any other under the personal key. A value is given back as base64
 * ciphertext; null when the key it needs is not on the device or the value does not open with it.
 */
open class KeyProvider(private val helper: EncryptionHelper) {

    open fun encrypt(value: String, shared: Boolean): String? {
        val bytes = value.toByteArray(Charsets.UTF_8)
        val cipher = if (shared) helper.encryptMember(bytes) else helper.encryptPersonal(bytes)
        return cipher?.let { EncryptionHelper.encodeBase64(it) }
    }

    open fun decrypt(value: String, shared: Boolean): String? {
        val cipher = try {
            EncryptionHelper.decodeBase64(value)
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (!helper.isVersionHeader(cipher)) {
            return null
        }
        val plain = try {
            if (shared) helper.decryptMember(cipher) else helper.decryptPersonal(cipher)
        } catch (e: RuntimeException) {
            null
        }
        return plain?.let { String(it, Charsets.UTF_8) }
    }
}
