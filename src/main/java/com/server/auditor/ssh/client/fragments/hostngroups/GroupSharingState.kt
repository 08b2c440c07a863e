/*
 * Two plain holders that SharingHelper fills. GroupSharingState keeps a LongSparseArray of rows
 * per table, keyed by local id. SharingChanges keeps, per table, an ArrayList of the ids whose
 * shared flag changed. Neither class has any logic.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import android.util.LongSparseArray
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.database.models.HostDBModel
import com.server.auditor.ssh.client.database.models.IdentityDBModel
import com.server.auditor.ssh.client.database.models.ProxyDBModel
import com.server.auditor.ssh.client.database.models.SnippetDBModel
import com.server.auditor.ssh.client.database.models.TagDBModel
import com.server.auditor.ssh.client.database.models.TagHostDBModel
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel

/**
 * A set of rows that SharingHelper reads, shares or unshares together, each table keyed by local id.
 */
class GroupSharingState {
    /**
     * LongSparseArray keys on primitive long without boxing and keeps its keys sorted; putting an
     * existing key replaces that row.
     */
    val sshConfigs = LongSparseArray<SshRemoteConfigDBModel>()
    val telnetConfigs = LongSparseArray<TelnetRemoteConfigDBModel>()
    val groups = LongSparseArray<GroupDBModel>()
    val hosts = LongSparseArray<HostDBModel>()
    val proxies = LongSparseArray<ProxyDBModel>()
    val snippets = LongSparseArray<SnippetDBModel>()
    val identities = LongSparseArray<IdentityDBModel>()
    val chainHosts = LongSparseArray<ChainHostsDBModel>()
    val tags = LongSparseArray<TagDBModel>()
    val tagHosts = LongSparseArray<TagHostDBModel>()

    // The sharing filters read the tables through these calls.
    fun sshConfigs() = sshConfigs
    /**
     * Like sshConfigs(), these return the same array instances as the properties, so writes
     * through either reach the same map.
     */
    fun hosts() = hosts
    fun proxies() = proxies
    fun tagHosts() = tagHosts
}

/**
 * The ids of the rows whose shared flag SharingHelper changed, per table.
 */
class SharingChanges {
    /**
     * Lists of nullable Longs: they keep insertion order and duplicates, and a null id can be
     * stored.
     */
    val groupIds = ArrayList<Long?>()
    val hostIds = ArrayList<Long?>()
    val sshConfigIds = ArrayList<Long?>()
    val telnetConfigIds = ArrayList<Long?>()
    val tagIds = ArrayList<Long?>()
    val tagHostIds = ArrayList<Long?>()
    val identityIds = ArrayList<Long?>()
    val snippetIds = ArrayList<Long?>()
    val proxyIds = ArrayList<Long?>()
    val chainHostIds = ArrayList<Long?>()
}
