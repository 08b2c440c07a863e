package com.server.auditor.ssh.client.crypto

/**
 * The personal key of this device's key store, for every item whether shared or not: what an item
 * is encrypted with once it is the account's own again.
 */
class KeyStoreSyncProvider(helper: EncryptionHelper) : KeyProvider(helper) {

    override fun encrypt(value: String, shared: Boolean): String? = super.encrypt(value, false)

    override fun decrypt(value: String, shared: Boolean): String? = super.decrypt(value, false)
}
