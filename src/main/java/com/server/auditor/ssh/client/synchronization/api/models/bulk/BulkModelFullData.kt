package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData

/**
 * The items the account shares with its team, in download form (GET team/shared-data/).
 */
data class BulkModelFullData(
    @SerializedName("group_set") val groups: List<GroupFullData> = emptyList(),
    @SerializedName("host_set") val hosts: List<HostFullData> = emptyList(),
    @SerializedName("sshconfig_set") val sshConfigs: List<SshConfigFullData> = emptyList(),
    @SerializedName("snippet_set") val snippets: List<SnippetFullData> = emptyList(),
    @SerializedName("proxycommand_set") val proxies: List<ProxyFullData> = emptyList(),
    @SerializedName("identity_set") val sshIdentities: List<IdentityFullData> = emptyList(),
    @SerializedName("tag_set") val tags: List<TagFullData> = emptyList()
)
