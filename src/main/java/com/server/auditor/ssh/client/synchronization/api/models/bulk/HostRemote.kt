package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

/**
 * A host already on the server, as sent in a bulk body: references are plain server ids.
 */
data class HostRemote(
    @SerializedName("address") val address: String?,
    @SerializedName("label") val label: String?,
    @SerializedName("os_name") val osName: String?,
    @SerializedName("icon") val icon: String?,
    @SerializedName("ssh_config") val sshConfigId: Long?,
    @SerializedName("telnet_config") val telnetConfigId: Long?,
    @SerializedName("group") val groupId: Long?,
    @SerializedName("id") val id: Long,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("interaction_date") val interactionDate: String?,
    @SerializedName("backspace") val backspace: String?,
    @SerializedName("is_shared") val isShared: Boolean
)
