package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

/**
 * A Telnet config already on the server, as sent in a bulk body: references are plain server ids.
 */
data class TelnetConfigRemote(
    @SerializedName("color_scheme") val colorScheme: String?,
    @SerializedName("port") val port: Int?,
    @SerializedName("font_size") val fontSize: Int?,
    @SerializedName("charset") val charset: String?,
    @SerializedName("cursor_blink") val cursorBlink: Boolean?,
    @SerializedName("identity") val identityId: Long?,
    @SerializedName("id") val id: Long,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("is_shared") val isShared: Boolean
)
