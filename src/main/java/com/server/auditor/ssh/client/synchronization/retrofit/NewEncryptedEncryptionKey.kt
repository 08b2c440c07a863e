/*
 * Request item giving an encrypted key and the party it is encrypted for, under snake_case JSON
 * names.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class NewEncryptedEncryptionKey(
    @SerializedName("encrypted_for")
    val encryptedFor: String?,

    @SerializedName("encrypted_key")
    val encryptedKey: String?
)
