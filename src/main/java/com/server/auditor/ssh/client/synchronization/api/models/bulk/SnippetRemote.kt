package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

/**
 * A snippet already on the server, as sent in a bulk body.
 */
data class SnippetRemote(
    @SerializedName("label") val label: String?,
    @SerializedName("script") val script: String?,
    @SerializedName("auto_close") val autoClose: Boolean?,
    @SerializedName("id") val id: Long,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("is_shared") val isShared: Boolean
)
