package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

/**
 * An identity already on the server, as sent in a bulk body: the SSH key is a plain server id.
 */
data class IdentityRemote(
    @SerializedName("username") val username: String?,
    @SerializedName("label") val label: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("ssh_key") val sshKeyId: Long?,
    @SerializedName("id") val id: Long,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("is_visible") val isVisible: Boolean?,
    @SerializedName("is_shared") val isShared: Boolean
)
