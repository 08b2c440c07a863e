package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

/**
 * A proxy command already on the server, as sent in a bulk body: the identity is a plain server id.
 */
data class ProxyRemote(
    @SerializedName("type") val type: String?,
    @SerializedName("hostname") val hostname: String?,
    @SerializedName("port") val port: Int?,
    @SerializedName("identity") val identityId: Long?,
    @SerializedName("id") val id: Long,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("is_shared") val isShared: Boolean
)
