/*
 * Personal key set record holding the encrypted private and personal keys and the public key, plus
 * a creation time and id that default to null when the constructor is not given them.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

import com.google.gson.annotations.SerializedName

data class EncryptedPersonalKeySet(
    @SerializedName("created_at")
    val createdAt: String? = null,

    @SerializedName("encrypted_private_key")
    val encryptedPrivateKey: String?,

    @SerializedName("encrypted_personal_key")
    val encryptedPersonalKey: String?,

    @SerializedName("public_key")
    val publicKey: String?,

    val id: Long? = null
)
