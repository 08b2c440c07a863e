package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

/**
 * A tag already on the server, as sent in a bulk body.
 */
data class TagRemote(
    @SerializedName("label") val label: String?,
    @SerializedName("id") val id: Long,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("is_shared") val isShared: Boolean
)
