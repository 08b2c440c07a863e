/*
 * Gson payload that packs every synced entity type into one request, with each list under its own
 * snake_case "_set" key. Its fifteen nullable lists cover groups, configs, hosts, identities,
 * rules, tags, snippets, proxies, port knocking, known hosts, chains and keys. Several element
 * types are bulk variants imported from per-entity packages, and the rest resolve from this same
 * bulk package.
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.google.gson.annotations.SerializedName
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulkRemote
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulkRemote
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkRemote
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulkRemote
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulkRemote
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyBulkRemote
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulkRemote

/**
 * The properties are var, so a caller can fill or replace lists after construction. The JSON key,
 * not the Kotlin name, is what gets serialized: for example, sshKeys goes out as
 * "sshkeycrypt_set".
 */
data class DeactivateTeamRequestBody(
    @SerializedName("group_set") var groups: List<GroupRemote>?,
    @SerializedName("sshconfig_set") var sshConfigs: List<SshConfigRemote>?,
    @SerializedName("telnetconfig_set") var telnetConfigs: List<TelnetConfigRemote>?,
    @SerializedName("host_set") var hosts: List<HostRemote>?,
    @SerializedName("identity_set") var sshIdentities: List<IdentityRemote>?,
    @SerializedName("pfrule_set") var pfRules: List<RuleBulkRemote>?,
    @SerializedName("tag_set") var tags: List<TagRemote>?,
    @SerializedName("taghost_set") var tagHosts: List<TagHostBulkRemote>?,
    @SerializedName("hostsnippet_set") var snippetHosts: List<SnippetHostBulkRemote>?,
    @SerializedName("proxycommand_set") var proxies: List<ProxyRemote>?,
    @SerializedName("snippet_set") var snippets: List<SnippetRemote>?,
    @SerializedName("portknocking_set") var portKnockings: List<PortKnockingBulkRemote>?,
    @SerializedName("knownhost_set") var knownHosts: List<KnownHostBulkRemote>?,
    @SerializedName("hostchain_set") var chainHosts: List<ChainHostBulkRemote>?,
    @SerializedName("sshkeycrypt_set") var sshKeys: List<SshKeyBulkRemote>?
)
