package com.server.auditor.ssh.client.crypto

import com.valmenex.termius.libtermius.crypto.KeyPair

/**
 * Makes the key material of a new personal key set or team key.
 */
interface KeyGenerator {
    fun generateKeyPair(): KeyPair
    fun generateEncryptionKey(): ByteArray
}
