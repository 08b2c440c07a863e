/*
 * Gson shape of one group record. sshConfigId, telnetConfigId and parentGroupId are plain Long
 * references to other records, so nesting is expressed by ids, not embedded objects.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

data class GroupRemote(
    @SerializedName("id") val id: Long?,
    @SerializedName("ssh_config") val sshConfigId: Long?,
    @SerializedName("telnet_config") val telnetConfigId: Long?,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("parent_group") val parentGroupId: Long?,
    @SerializedName("label") val label: String?,
    @SerializedName("is_shared") val isShared: Boolean?
)
