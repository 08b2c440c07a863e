/*
 * Pairs the original key number, its encrypted form and the public key used to encrypt it, under
 * snake_case JSON names.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class EncryptedEncryptionKey(
    @SerializedName("original_key")
    val originalKey: Long? = null,

    @SerializedName("encrypted_key")
    val encryptedKey: String? = "",

    @SerializedName("encrypted_with")
    val encryptedWith: EncryptedWith?
)
