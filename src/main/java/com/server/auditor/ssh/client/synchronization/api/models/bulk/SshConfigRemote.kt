package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName

/**
 * An SSH config already on the server, as sent in a bulk body: references are plain server ids.
 */
data class SshConfigRemote(
    @SerializedName("color_scheme") val colorScheme: String?,
    @SerializedName("port") val port: Int?,
    @SerializedName("font_size") val fontSize: Int?,
    @SerializedName("strict_host_key_check") val strictHostKeyCheck: Boolean?,
    @SerializedName("use_ssh_key") val useSshKey: Boolean?,
    @SerializedName("timeout") val timeout: Int?,
    @SerializedName("is_forward_ports") val isForwardPorts: Boolean?,
    @SerializedName("keep_alive_packages") val keepAlivePackages: Int?,
    @SerializedName("charset") val charset: String?,
    @SerializedName("cursor_blink") val cursorBlink: Boolean?,
    @SerializedName("use_mosh") val useMosh: Boolean?,
    @SerializedName("mosh_server_command") val moshServerCommand: String?,
    @SerializedName("identity") val identityId: Long?,
    @SerializedName("proxycommand") val proxyId: Long?,
    @SerializedName("startup_snippet") val startupSnippetId: Long?,
    @SerializedName("id") val id: Long,
    @SerializedName("updated_at") val updatedAt: String?,
    @SerializedName("env_variables") val envVariables: String?,
    @SerializedName("agent_forwarding") val agentForwarding: Boolean?,
    @SerializedName("is_shared") val isShared: Boolean
)
