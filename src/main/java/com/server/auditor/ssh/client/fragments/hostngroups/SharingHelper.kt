/*
 * Computes and applies the shared flag across a group's whole dependency tree: groups, hosts, SSH
 * and Telnet configs, proxies, identities, snippets, tags, tag links and chain-host records. The
 * sharing operations first load every not-deleted row into a GroupSharingState keyed by local id.
 * They then copy one group's or host's subtree into a second, empty GroupSharingState, drop
 * dependents that items outside the subtree still use, and add the chain-host records that touch
 * the subtree. Finally each item whose flag changes is written through the matching API adapter.
 * The DB adapters are only read and the API adapters only written. The coroutine entry points work
 * on Dispatchers.Default and report through SharingCallback on Dispatchers.Main, while the other
 * public methods run on the caller's thread.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import android.util.LongSparseArray
import androidx.core.util.forEach
import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter
import com.server.auditor.ssh.client.database.adapters.IdentityDBAdapter
import com.server.auditor.ssh.client.database.adapters.ProxyDBAdapter
import com.server.auditor.ssh.client.database.adapters.SnippetDBAdapter
import com.server.auditor.ssh.client.database.adapters.SshConfigDBAdapter
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter
import com.server.auditor.ssh.client.database.adapters.TelnetConfigDBAdapter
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
import com.server.auditor.ssh.client.synchronization.api.adapters.ChainHostApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.GroupApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.HostsApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.IdentityApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.ProxyApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.SnippetApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.SshConfigApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.TagApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.TagHostApiAdapter
import com.server.auditor.ssh.client.synchronization.api.adapters.TelnetConfigApiAdapter
import com.server.auditor.ssh.client.utils.HostIdListUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every adapter defaults to the instance held by App, so a plain SharingHelper() uses the app's
 * own storage. The reads, through the DB adapters, and the writes, through the API adapters, can
 * be replaced separately.
 */
class SharingHelper(
    private val sshConfigDbAdapter: SshConfigDBAdapter = App.getInstance().getSshConfigDBAdapter(),
    private val telnetConfigDbAdapter: TelnetConfigDBAdapter = App.getInstance().getTelnetConfigDBAdapter(),
    private val groupDbAdapter: GroupDBAdapter = App.getInstance().getGroupDBAdapter(),
    private val hostsDbAdapter: HostsDBAdapter = App.getInstance().getHostDBAdapter(),
    private val tagDbAdapter: TagDBAdapter = App.getInstance().getTagDBAdapter(),
    private val tagHostDbAdapter: TagHostDBAdapter = App.getInstance().getTagHostDBAdapter(),
    private val proxyDbAdapter: ProxyDBAdapter = App.getInstance().getProxyDBAdapter(),
    private val snippetDbAdapter: SnippetDBAdapter = App.getInstance().getSnippetDBAdapter(),
    private val identityDbAdapter: IdentityDBAdapter = App.getInstance().getIdentityDBAdapter(),
    private val chainHostsDbAdapter: ChainHostsDBAdapter = App.getInstance().getChainHostsDBAdapter(),
    private val sshConfigApiAdapter: SshConfigApiAdapter = App.getInstance().getSshConfigApiAdapter(),
    private val telnetConfigApiAdapter: TelnetConfigApiAdapter = App.getInstance().getTelnetConfigApiAdapter(),
    private val groupApiAdapter: GroupApiAdapter = App.getInstance().getGroupApiAdapter(),
    private val hostsApiAdapter: HostsApiAdapter = App.getInstance().getHostsApiAdapter(),
    private val tagApiAdapter: TagApiAdapter = App.getInstance().getTagApiAdapter(),
    private val tagHostApiAdapter: TagHostApiAdapter = App.getInstance().getTagHostApiAdapter(),
    private val proxyApiAdapter: ProxyApiAdapter = App.getInstance().getProxyApiAdapter(),
    private val snippetApiAdapter: SnippetApiAdapter = App.getInstance().getSnippetApiAdapter(),
    private val identityApiAdapter: IdentityApiAdapter = App.getInstance().getIdentityApiAdapter(),
    private val chainHostApiAdapter: ChainHostApiAdapter = App.getInstance().getChainHostApiAdapter()
) {
    // Parent of scope below, so the coroutines of moveHostsToGroup and shareGroupWithCallbacks
    // belong to this one Job.
    private val job = Job()
    // Background scope for work started by this helper. Results and errors are switched to
    // Dispatchers.Main before they reach a callback.
    private val scope = CoroutineScope(Dispatchers.Default + job)

    // Receives the results of the coroutine paths, always on Dispatchers.Main. onError gets the
    // exception message, or a fixed fallback text when that message is null.
    interface SharingCallback {
        fun onSnapshotReady(snapshot: GroupSharingState)
        fun onError(message: String)
    }
    // Lets the caller step in between computing a group's chain dependencies and applying the
    // share. The helper passes the rest of the work as done, and nothing further is written until
    // the implementer invokes it. onShareDoneWithIds also receives the local ids of the hosts that
    // will be moved into the group.
    interface ShareActions {
        fun onShareDone(done: () -> Unit)
        fun onShareDoneWithIds(ids: Array<Long>, done: () -> Unit)
    }

    // Reads every not-deleted item of the ten kinds into a new state keyed by idInDatabase. This
    // full state is where the copy and prune steps look up every reference.
    fun loadSnapshot(): GroupSharingState {
        val snapshot = GroupSharingState()
        sshConfigDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.sshConfigs.put(it.idInDatabase, it)
        }
        telnetConfigDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.telnetConfigs.put(it.idInDatabase, it)
        }
        groupDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.groups.put(it.idInDatabase, it)
        }
        hostsDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.hosts.put(it.idInDatabase, it)
        }
        proxyDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.proxies.put(it.idInDatabase, it)
        }
        snippetDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.snippets.put(it.idInDatabase, it)
        }
        identityDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.identities.put(it.idInDatabase, it)
        }
        chainHostsDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.chainHosts.put(it.idInDatabase, it)
        }
        tagDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.tags.put(it.idInDatabase, it)
        }
        tagHostDbAdapter.itemListWhichNotDeleted.forEach {
            snapshot.tagHosts.put(it.idInDatabase, it)
        }
        return snapshot
    }
    // Returns a new state holding only model's subtree. The snapshot argument is used only to
    // resolve references and is not changed.
    internal fun buildGroupSnapshot(model: GroupDBModel, snapshot: GroupSharingState): GroupSharingState {
        val newSnapshot = GroupSharingState()

        copyGroupToSnapshot(model, newSnapshot, snapshot)

        return newSnapshot
    }
    // Walks from the host's group up through parentGroupId links to the topmost group and returns
    // that group's local id. A host with no group yields -1. Example: a host in group 7, whose
    // parent is 3, where 3 has no parent, returns 3. The host and every group on the path must be
    // in snapshot.
    private fun findRootGroupId(
        snapshot: GroupSharingState,
        hostId: Long
    ): Long {
        val host = snapshot.hosts[hostId]

        if (host.groupId == null) {
            return -1
        }

        var group = snapshot.groups[host.groupId]

        while (group.parentGroupId != null) {
            group = snapshot.groups[group.parentGroupId]
        }
        return group.idInDatabase
    }

    // Drops snippets, identities and tags from the new snapshot that are still used by items outside of it.
    internal fun pruneSnapshot(
        snapshot: GroupSharingState,
        original: GroupSharingState
    ) {
        // Argument order matters: the first state is the full one used for counting, and the
        // second is the subtree that loses entries. Callers pass the full load first and the new
        // subtree second, so the parameter named original is the subtree.
        removeUnsharedSnippets(snapshot, original)
        removeUnsharedIdentities(snapshot, original)
        removeUnsharedTags(snapshot, original)
    }
    // For each tag in the subtree, compares the number of its links in the full state with the
    // number in the subtree. More links in the full state means a host outside the subtree uses
    // the tag, so the tag and all of its links are removed from the subtree. Example: tag 5 has 3
    // links in the full state and 2 in the subtree; since 3 > 2, tag 5 and those 2 links are
    // dropped. With 2 and 2 it stays.
    private fun removeUnsharedTags(
        snapshot: GroupSharingState,
        original: GroupSharingState
    ) {
        // Tag ids are collected first and deleted after the loop, so original.tags is not changed
        // while it is being iterated.
        val idsForDelete = LinkedHashSet<Long>()
        original.tags.forEach {tagId, _ ->
            val selectedTagHosts = snapshot.tagHosts.filterValues { it.tagId == tagId }
            val tagForRemove = original.tagHosts.filterValues { it.tagId == tagId }

            if (selectedTagHosts.size > tagForRemove.size) {
                idsForDelete.add(tagId)
                tagForRemove.forEach {
                    original.tagHosts.remove(it.idInDatabase)
                }
            }
        }

        idsForDelete.forEach {
            original.tags.delete(it)
        }
    }
    // Adds a tag link only once. On that first addition it also adds the tag the link points to,
    // if the full state has it; a link whose tag is missing is added alone.
    private fun copyTagHostToSnapshot(
        model: TagHostDBModel,
        newSnapshot: GroupSharingState,
        snapshot: GroupSharingState
    ) {
        if (newSnapshot.tagHosts.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.tagHosts.put(model.idInDatabase, model)

            snapshot.tags.get(model.tagId)?.let {
                copyTagToSnapshot(it, newSnapshot)
            }
        }
    }
    // Put-if-absent, so a tag reached through several links keeps the first instance stored.
    private fun copyTagToSnapshot(
        model: TagDBModel,
        newSnapshot: GroupSharingState,
    ) {
        if (newSnapshot.tags.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.tags.put(model.idInDatabase, model)
        }
    }
    // Same counting rule as for tags, with proxies as the users. An identity referenced by more
    // proxies in the full state than in the subtree is dropped from the subtree, while those
    // proxies stay in it.
    private fun removeUnsharedIdentities(
        snapshot: GroupSharingState,
        original: GroupSharingState
    ) {
        val idsForDelete = mutableListOf<Long>()
        original.identities.forEach { identityId, _ ->
            val selectedProxies = snapshot.proxies.filterValues { it.identityId == identityId }
            val proxiesForRemove = original.proxies.filterValues { it.identityId == identityId }

            if (selectedProxies.size > proxiesForRemove.size) {
                idsForDelete.add(identityId)
            }
        }

        idsForDelete.forEach {
            original.identities.delete(it)
        }
    }
    // Put-if-absent, so an identity reached through several proxies is stored once.
    private fun copyIdentityToSnapshot(
        model: IdentityDBModel,
        newSnapshot: GroupSharingState
    ) {
        if (newSnapshot.identities.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.identities.put(model.idInDatabase, model)
        }
    }
    // Same counting rule, with SSH configs that name the snippet as startupSnippetId. Example:
    // snippet 9 is the startup snippet of 2 configs in the full state but of only 1 in the
    // subtree, so it is removed from the subtree. The configs keep their reference to it.
    private fun removeUnsharedSnippets(
        snapshot: GroupSharingState,
        original: GroupSharingState
    ) {
        val idsForDelete = mutableListOf<Long>()
        original.snippets.forEach { snippetId, _ ->
            val selectedSshConfig = snapshot.sshConfigs.filterValues { it.startupSnippetId == snippetId }
            val sshConfigsForRemove = original.sshConfigs.filterValues { it.startupSnippetId == snippetId }

            if (selectedSshConfig.size > sshConfigsForRemove.size) {
                idsForDelete.add(snippetId)
            }
        }

        idsForDelete.forEach {
            original.snippets.delete(it)
        }
    }
    private fun copySnippetToSnapshot(
        model: SnippetDBModel,
        newSnapshot: GroupSharingState
    ) {
        if (newSnapshot.snippets.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.snippets.put(model.idInDatabase, model)
        }
    }
    // Adds the proxy if absent, then pulls in its identity when the full state has one. The
    // identity step runs even when the proxy was already present; the put-if-absent in
    // copyIdentityToSnapshot keeps it from adding a duplicate.
    private fun copyProxyToSnapshot(
        model: ProxyDBModel,
        newSnapshot: GroupSharingState,
        snapshot: GroupSharingState
    ) {
        if (newSnapshot.proxies.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.proxies.put(model.idInDatabase, model)
        }

        if (model.identityId != null && snapshot.identities.indexOfKey(model.identityId) >= 0) {
            snapshot.identities.get(model.identityId)?.let {
                copyIdentityToSnapshot(it, newSnapshot)
            }
        }
    }
    private fun copyTelnetConfigToSnapshot(
        model: TelnetRemoteConfigDBModel,
        newSnapshot: GroupSharingState
    ) {
        if (newSnapshot.telnetConfigs.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.telnetConfigs.put(model.idInDatabase, model)
        }
    }
    // Adds the config, then follows two references into the full state: its proxy, which in turn
    // brings the proxy's identity, and its startup snippet. References to ids that are absent from
    // the full state, such as deleted items, are skipped.
    private fun copySshConfigToSnapshot(
        model: SshRemoteConfigDBModel,
        newSnapshot: GroupSharingState,
        snapshot: GroupSharingState
    ) {
        if (newSnapshot.sshConfigs.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.sshConfigs.put(model.idInDatabase, model)
        }

        model.proxyId?.let { id ->
            snapshot.proxies.get(id)?.let {
                copyProxyToSnapshot(it, newSnapshot, snapshot)
            }
        }

        model.startupSnippetId?.let { id ->
            snapshot.snippets.get(id)?.let {
                copySnippetToSnapshot(it, newSnapshot)
            }
        }
    }
    // Recursive walk of a group's subtree. The group and its own configs are added only once. The
    // scans over all hosts and all groups below run on every call, and each child group is
    // recursed into. Each call scans every host and group in the full state, so the cost grows
    // with the number of groups times the number of items.
    fun copyGroupToSnapshot(
        model: GroupDBModel,
        newSnapshot: GroupSharingState,
        snapshot: GroupSharingState
    ) {
        if (newSnapshot.groups.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.groups.put(model.idInDatabase, model)

            model.sshConfigId?.let { id ->
                snapshot.sshConfigs.get(id)?.let {
                    copySshConfigToSnapshot(it, newSnapshot, snapshot)
                }
            }

            model.telnetConfigId?.let { id ->
                snapshot.telnetConfigs.get(id)?.let {
                    copyTelnetConfigToSnapshot(it, newSnapshot)
                }
            }
        }

        // Direct members only; hosts of child groups are reached when the recursion below visits
        // those groups.
        snapshot.hosts.forEach { hostId, host ->
            if (host.groupId != null && host.groupId == model.idInDatabase) {
                copyHostToSnapshot(host, newSnapshot, snapshot)
            }
        }

        // Descending into each child whose parentGroupId is this group covers the whole subtree,
        // one level per call.
        snapshot.groups.forEach { groupId, group ->
            if (group.parentGroupId != null && group.parentGroupId == model.idInDatabase) {
                copyGroupToSnapshot(group, newSnapshot, snapshot)
            }
        }
    }
    // Adds a host only once, with its SSH and Telnet configs and every tag link whose hostId is
    // this host; each link also brings its tag. Chain-host records are not copied here;
    // collectHostIdsToShare adds them afterwards.
    private fun copyHostToSnapshot(
        model: HostDBModel,
        newSnapshot: GroupSharingState,
        snapshot: GroupSharingState
    ) {
        if (newSnapshot.hosts.indexOfKey(model.idInDatabase) < 0) {
            newSnapshot.hosts.put(model.idInDatabase, model)
            model.sshConfigId?.let { id ->
                snapshot.sshConfigs.get(id)?.let {
                    copySshConfigToSnapshot(it, newSnapshot, snapshot)
                }
            }

            model.telnetConfigId?.let { id ->
                snapshot.telnetConfigs.get(id)?.let {
                    copyTelnetConfigToSnapshot(it, newSnapshot)
                }
            }

            snapshot.tagHosts.forEach { tagHostId, tagHost ->
                if (tagHost.hostId == model.idInDatabase) {
                    copyTagHostToSnapshot(tagHost, newSnapshot, snapshot)
                }
            }
        }
    }

    // Applies the shared flag to every item of the snapshot and collects the local ids of the saved ones.
    private fun collectSharedChanges(snapshot: GroupSharingState, shared: Boolean): SharingChanges {
        // Only items whose flag differs are written. An id enters the result only when putItem
        // returns a positive value. Chain hosts come last so they can copy the flag their SSH
        // config has just received.
        val result = SharingChanges()

        snapshot.groups.forEach { _, group ->
            if (group.isShared != shared) {
                group.isShared = shared
                if (groupApiAdapter.putItem(group) > 0) {
                    result.groupIds.add(group.idInDatabase)
                }
            }
        }

        snapshot.hosts.forEach { _, host ->
            if (host.isShared != shared) {
                host.isShared = shared
                if (hostsApiAdapter.putItem(host) > 0) {
                    result.hostIds.add(host.idInDatabase)
                }
            }
        }

        snapshot.sshConfigs.forEach { _, sshConfig ->
            if (sshConfig.isShared != shared) {
                sshConfig.isShared = shared
                if (sshConfigApiAdapter.putItem(sshConfig) > 0) {
                    result.sshConfigIds.add(sshConfig.idInDatabase)
                }
            }
        }

        snapshot.telnetConfigs.forEach { _, telnetConfig ->
            if (telnetConfig.isShared != shared) {
                telnetConfig.isShared = shared
                if (telnetConfigApiAdapter.putItem(telnetConfig) > 0) {
                    result.telnetConfigIds.add(telnetConfig.idInDatabase)
                }
            }
        }

        snapshot.snippets.forEach { _, snippet ->
            if (snippet.isShared != shared) {
                snippet.isShared = shared
                if (snippetApiAdapter.putItem(snippet) > 0) {
                    result.snippetIds.add(snippet.idInDatabase)
                }
            }
        }

        snapshot.proxies.forEach { _, proxy ->
            if (proxy.isShared != shared) {
                proxy.isShared = shared
                if (proxyApiAdapter.putItem(proxy) > 0) {
                    result.proxyIds.add(proxy.idInDatabase)
                }
            }
        }

        snapshot.identities.forEach { _, identity ->
            if (identity.isShared != shared) {
                identity.isShared = shared
                if (identityApiAdapter.putItem(identity) > 0) {
                    result.identityIds.add(identity.idInDatabase)
                }
            }
        }

        snapshot.tags.forEach { _, tag ->
            if (tag.isShared != shared) {
                tag.isShared = shared
                if (tagApiAdapter.putItem(tag) > 0) {
                    result.tagIds.add(tag.idInDatabase)
                }
            }
        }

        snapshot.tagHosts.forEach { _, tagHost ->
            if (tagHost.isShared != shared) {
                tagHost.isShared = shared
                if (tagHostApiAdapter.putItem(tagHost) > 0) {
                    result.tagHostIds.add(tagHost.idInDatabase)
                }
            }
        }

        // A chain-host record is not compared against shared; it takes the flag of the SSH config
        // it belongs to. When that config is in the subtree, it already carries the new value from
        // the loop above.
        snapshot.chainHosts.forEach { _, chainHost ->
            val chainHostsSSHConfigIndex = snapshot.sshConfigs.indexOfKey(chainHost.sshConfigId)

            if (chainHostsSSHConfigIndex >= 0) {
                chainHost.isShared = snapshot.sshConfigs.get(chainHost.sshConfigId).isShared

                if (chainHostApiAdapter.putItem(chainHost) > 0) {
                    result.chainHostIds.add(chainHost.idInDatabase)
                }
            } else {
                // The config is outside the subtree, so every stored item is reloaded for this
                // record, once per such record. If the config is no longer among the not-deleted
                // configs, the record is deleted through the API adapter. Otherwise the record
                // follows the stored config's flag.
                val origin = loadSnapshot()

                if (origin.sshConfigs.indexOfKey(chainHost.sshConfigId) < 0) {
                    chainHostApiAdapter.deleteItem(chainHost)
                } else {
                    chainHost.isShared = origin.sshConfigs.get(chainHost.sshConfigId).isShared

                    if (chainHostApiAdapter.putItem(chainHost) > 0) {
                        result.chainHostIds.add(chainHost.idInDatabase)
                    }
                }
            }
        }

        return result
    }
    // Depth-first expansion of a chain: each listed host is followed into the hosts of its own
    // chain. The result lists chained hosts before the host that chains through them.
    // processedHostIds is shared across the recursion, so each id appears at most once and a loop
    // of chains ends. Example: A chains [B, C] and B chains [C]; starting from [A] with an empty
    // set gives [C, B, A].
    private fun collectHostIdsWithChains(
        processedHostIds: MutableSet<Long>,
        currentHostIds: ArrayList<Long>,
        snapshot: GroupSharingState
    ): ArrayList<Long> {
        val exportedHostIds = ArrayList<Long>()

        currentHostIds.forEach { currentHostId ->
            if (!processedHostIds.contains(currentHostId)) {
                processedHostIds.add(currentHostId)

                val currentHost = snapshot.hosts.get(currentHostId)

                // An id missing from snapshot is still added to the result, just without
                // expansion.
                if (currentHost?.sshConfigId != null) {
                    val chainHost = findChainHostsBySshConfigId(currentHost.sshConfigId, snapshot)

                    if (chainHost?.chainigHosts != null && chainHost.chainigHosts.isNotEmpty()) {
                        val chainHostIds = HostIdListUtils.parseHostIds(chainHost.chainigHosts)

                        exportedHostIds.addAll(collectHostIdsWithChains(processedHostIds, chainHostIds, snapshot))
                    }
                }

                exportedHostIds.add(currentHostId)
            }
        }

        return exportedHostIds
    }
    // Runs in the background. It reassigns each listed host to group through the API adapter, then
    // calls shareGroupRecursively, which launches its own coroutine. Any failure, including an id
    // whose loaded item is not a HostDBModel, goes to callback.onError on the main thread. Hosts
    // written before the failure stay moved.
    internal fun moveHostsToGroup(
        group: GroupDBModel,
        hostsIds: Array<Long>,
        shared: Boolean,
        callback: SharingCallback
    ) {
        scope.launch {
            try {
                val hosts = hostsIds.map {
                    hostsDbAdapter.getItemByLocalId(it) as HostDBModel
                }

                hosts.forEach {
                    it.groupId = group.idInDatabase
                    hostsApiAdapter.putItem(it)
                }

                shareGroupRecursively(group, shared, callback)
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "Unknown error happened while sharing.")
                }
            }
        }
    }
    // Returns the first host in snapshot that uses the SSH config, and throws
    // IllegalStateException when none does. Only hosts are searched.
    private fun findHostBySshConfigId(snapshot: GroupSharingState, sshConfigId: Long): HostDBModel {
        snapshot.hosts.forEach { _, host ->
            if (host.sshConfigId != null && host.sshConfigId == sshConfigId) {
                return host
            }
        }

        throw IllegalStateException("Cannot find the host by its ssh config.")
    }
    // Returns the first chain-host record whose sshConfigId matches, or null; further matches are
    // ignored.
    private fun findChainHostsBySshConfigId(sshConfigId: Long, snapshot: GroupSharingState): ChainHostsDBModel? {
        snapshot.chainHosts.forEach { _, chainHost ->
            if (chainHost.sshConfigId == sshConfigId) {
                return chainHost
            }
        }

        return null
    }

    // Flips every item in snapshot, writes each one, and records idOnServer rather than
    // idInDatabase in the result. Unlike collectSharedChanges, nothing is compared and every item
    // is written. Chain hosts get their own flag flipped instead of copying it from their config.
    // Calling this twice on the same state returns every flag to where it started.
    fun toggleSharedFlags(snapshot: GroupSharingState): SharingChanges {
        val changes = SharingChanges()
        snapshot.groups.forEach { _, group ->
            group.isShared = !group.isShared
            groupApiAdapter.putItem(group)
            changes.groupIds.add(group.idOnServer)
        }

        snapshot.sshConfigs.forEach { _, model ->
            model.isShared = !model.isShared
            sshConfigApiAdapter.putItem(model)
            changes.sshConfigIds.add(model.idOnServer)
        }

        snapshot.telnetConfigs.forEach { _, model ->
            model.isShared = !model.isShared
            telnetConfigApiAdapter.putItem(model)
            changes.telnetConfigIds.add(model.idOnServer)
        }

        snapshot.hosts.forEach { _, model ->
            model.isShared = !model.isShared
            hostsApiAdapter.putItem(model)
            changes.hostIds.add(model.idOnServer)
        }

        snapshot.tags.forEach { _, model ->
            model.isShared = !model.isShared
            tagApiAdapter.putItem(model)
            changes.tagIds.add(model.idOnServer)
        }

        snapshot.tagHosts.forEach { _, model ->
            model.isShared = !model.isShared
            tagHostApiAdapter.putItem(model)
            changes.tagHostIds.add(model.idOnServer)
        }

        snapshot.identities.forEach { _, model ->
            model.isShared = !model.isShared
            identityApiAdapter.putItem(model)
            changes.identityIds.add(model.idOnServer)
        }

        snapshot.snippets.forEach { _, model ->
            model.isShared = !model.isShared
            snippetApiAdapter.putItem(model)
            changes.snippetIds.add(model.idOnServer)
        }

        snapshot.proxies.forEach { _, model ->
            model.isShared = !model.isShared
            proxyApiAdapter.putItem(model)
            changes.proxyIds.add(model.idOnServer)
        }

        snapshot.chainHosts.forEach { _, model ->
            model.isShared = !model.isShared
            chainHostApiAdapter.putItem(model)
            changes.chainHostIds.add(model.idOnServer)
        }

        return changes
    }
    // Collects the items whose flag disagrees with a group that contains them. For each group, the
    // subtree is rebuilt from the full load, and every item whose flag differs from that group's
    // flag is added. A nested item lies in the subtree of each ancestor, so a mismatch with any
    // one of them is enough. Example: group G is shared and host H in G is not, so H is added; if
    // both are shared, neither is.
    fun buildSharedSnapshot(): GroupSharingState {
        val snapshot = loadSnapshot()
        val sharedSnapshot = GroupSharingState()

        snapshot.groups.forEach { _, group ->
            val groupSnapshot = buildGroupSnapshot(group, snapshot)
            groupSnapshot.groups.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.groups.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.sshConfigs.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.sshConfigs.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.telnetConfigs.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.telnetConfigs.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.hosts.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.hosts.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.tags.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.tags.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.tagHosts.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.tagHosts.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.identities.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.identities.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.snippets.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.snippets.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.proxies.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.proxies.put(model.idInDatabase, model)
                }
            }

            groupSnapshot.chainHosts.forEach { _, model ->
                if (model.isShared != group.isShared) {
                    sharedSnapshot.chainHosts.put(model.idInDatabase, model)
                }
            }
        }

        // Ungrouped hosts lie in no group subtree, so only their own flag decides: the shared ones
        // are added.
        snapshot.hosts.forEach { _, host ->
            if (!host.hasGroup() && host.isShared) {
                sharedSnapshot.hosts.put(host.idInDatabase, host)
            }
        }

        return sharedSnapshot
    }

    // Unshares dependents that no shared item still uses. A snippet needs a shared SSH config that
    // uses it as its startup snippet. An identity needs a shared proxy. A tag link needs its host
    // present and shared. A tag needs a shared link to a shared host.
    fun unshareItems(snapshot: GroupSharingState) {
        // Works on whatever state is passed. setHostShared and setGroupShared pass a full reload,
        // so the filters see every stored item. Each selected item is set to false and written
        // through its API adapter; items not selected are not written.
        val snippets = snapshot.snippets.filterValues(UnsharedSnippetFilter(snapshot))
        val identities = snapshot.identities.filterValues(UnlinkedIdentityFilter(snapshot))
        val tagHosts = snapshot.tagHosts.filterValues(UnsharedTagHostFilter(snapshot))
        // a tag stays shared while a shared link of it reaches a shared host
        val tags = snapshot.tags.filterValues(UnsharedTagFilter(snapshot))

        snippets.forEach {
            it.isShared = false
            snippetApiAdapter.putItem(it)
        }

        identities.forEach {
            it.isShared = false
            identityApiAdapter.putItem(it)
        }

        tagHosts.forEach {
            it.isShared = false
            tagHostApiAdapter.putItem(it)
        }

        tags.forEach {
            it.isShared = false
            tagApiAdapter.putItem(it)
        }
    }

    // Clears the flag on every not-deleted shared item of all ten kinds, reading straight from the
    // DB adapters with no snapshot. Every list is read before the first write. Chain hosts are set
    // to false directly, whatever their configs hold.
    fun unshareAll() {
        val sshConfigs = sshConfigDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val telnetConfigs = telnetConfigDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val groups = groupDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val hosts = hostsDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val proxies = proxyDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val snippets = snippetDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val identities = identityDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val chainHosts = chainHostsDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val tags = tagDbAdapter.itemListWhichNotDeleted.filter { it.isShared }
        val tagHosts = tagHostDbAdapter.itemListWhichNotDeleted.filter { it.isShared }

        sshConfigs.forEach {
            it.isShared = false
            sshConfigApiAdapter.putItem(it)
        }

        telnetConfigs.forEach {
            it.isShared = false
            telnetConfigApiAdapter.putItem(it)
        }

        groups.forEach {
            it.isShared = false
            groupApiAdapter.putItem(it)
        }

        hosts.forEach {
            it.isShared = false
            hostsApiAdapter.putItem(it)
        }

        tags.forEach {
            it.isShared = false
            tagApiAdapter.putItem(it)
        }

        tagHosts.forEach {
            it.isShared = false
            tagHostApiAdapter.putItem(it)
        }

        proxies.forEach {
            it.isShared = false
            proxyApiAdapter.putItem(it)
        }

        snippets.forEach {
            it.isShared = false
            snippetApiAdapter.putItem(it)
        }

        identities.forEach {
            it.isShared = false
            identityApiAdapter.putItem(it)
        }

        chainHosts.forEach {
            it.isShared = false
            chainHostApiAdapter.putItem(it)
        }
    }

    // Shares or unshares a group's whole subtree in a coroutine on a scope created for this call,
    // separate from the class-level scope. The steps are: full load, build the subtree, prune
    // dependents used elsewhere, add the chain-host records that touch the subtree, then write the
    // flag changes. onSnapshotReady receives the subtree after the writes, on the main thread.
    fun shareGroupRecursively(
        model: GroupDBModel,
        shareWithNodes: Boolean,
        callback: SharingCallback
    ) {
        val scope = CoroutineScope(Dispatchers.Default + Job())

        scope.launch {
            try {
                val snapshot = loadSnapshot()
                val groupSnapshot = buildGroupSnapshot(model, snapshot)

                pruneSnapshot(snapshot, groupSnapshot)
                // Must run before the writes, because it adds chain-host records to groupSnapshot,
                // which collectSharedChanges then updates. Only the records it adds matter here.
                collectHostIdsToShare(groupSnapshot, snapshot, shareWithNodes)
                collectSharedChanges(groupSnapshot, shareWithNodes)

                withContext(Dispatchers.Main) {
                    callback.onSnapshotReady(groupSnapshot)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "Unknown error happened while sharing.")
                }
            }
        }
    }
    // Makes two passes over chain-host records. First, for each SSH config in newSnapshot that has
    // a record, it finds the host owning the config and expands its chain. When shared is true, it
    // returns the chain's hosts that are stored, lie outside newSnapshot and sit under a different
    // root group than that host; the record is then added to newSnapshot. Second, every record in
    // the full state that lists a host of newSnapshot as a hop is added too. Only
    // newSnapshot.chainHosts is modified.
    fun collectHostIdsToShare(
        newSnapshot: GroupSharingState,
        snapshot: GroupSharingState,
        shared: Boolean
    ): Array<Long> {
        val exportedHostIds: MutableSet<Long> = HashSet<Long>()

        newSnapshot.sshConfigs.forEach { _, sshConfig ->
            val chainHosts = findChainHostsBySshConfigId(sshConfig.idInDatabase, snapshot)

            if (chainHosts != null) {
                val currentHost = findHostBySshConfigId(newSnapshot, sshConfig.idInDatabase)
                val originH = findRootGroupId(snapshot, currentHost.idInDatabase)
                val hostIds = collectHostIdsWithChains(
                    mutableSetOf(currentHost.idInDatabase),
                    HostIdListUtils.parseHostIds(chainHosts.chainigHosts),
                    snapshot
                )

                if (newSnapshot.chainHosts.indexOfKey(chainHosts.idInDatabase) < 0) {
                    hostIds.forEach {
                        if (shared) {
                            // Example: H under root 1 chains through J under root 2, so J is
                            // returned; if J were also under root 1, it would not be. Two
                            // ungrouped hosts both give -1, so an ungrouped host chained from
                            // another ungrouped host is not returned.
                            if (newSnapshot.hosts.indexOfKey(it) < 0 && snapshot.hosts.indexOfKey(it) >= 0 && originH != findRootGroupId(snapshot, it)) {
                                val host = snapshot.hosts.get(it)
                                exportedHostIds.add(host.idInDatabase)
                            }
                        }
                    }
                    newSnapshot.chainHosts.put(chainHosts.idInDatabase, chainHosts)
                }
            }
        }

        newSnapshot.hosts.forEach { _, host ->
            snapshot.chainHosts.forEach { _, chainHost ->
                if (HostIdListUtils.parseHostIds(chainHost.chainigHosts).contains(host.idInDatabase)) {
                    if (newSnapshot.chainHosts.indexOfKey(chainHost.idInDatabase) < 0) {
                        newSnapshot.chainHosts.put(chainHost.idInDatabase, chainHost)
                    }
                }
            }
        }

        // The HashSet removes duplicates across chains but does not keep the order built by
        // collectHostIdsWithChains.
        return exportedHostIds.toTypedArray()
    }

    // Synchronous sharing of one host and its dependencies, on the caller's thread. Nothing
    // happens when the id is not among the not-deleted hosts. Exceptions, such as the one from
    // findHostBySshConfigId, propagate to the caller.
    fun setHostShared(
        hostId: Long,
        shared: Boolean
    ) {
        val snapshot = loadSnapshot()
        val host = snapshot.hosts.get(hostId)

        if (host != null) {
            val newSnapshot = GroupSharingState()
            copyHostToSnapshot(host, newSnapshot, snapshot)

            pruneSnapshot(snapshot, newSnapshot)
            collectHostIdsToShare(newSnapshot, snapshot, shared)
            collectSharedChanges(newSnapshot, shared)

            // A fresh load taken after the writes, so unshareItems checks every stored item, not
            // only this host's subtree.
            val updatedSnapshot = loadSnapshot()

            unshareItems(updatedSnapshot)
        }
    }

    // Same sequence as setHostShared, for a whole group. Only group.idInDatabase is read from the
    // argument; the group itself comes from a fresh load, and an id that is not found does
    // nothing.
    fun setGroupShared(
        group: GroupDBModel,
        shared: Boolean
    ) {
        val snapshot = loadSnapshot()
        val currentGroup = snapshot.groups.get(group.idInDatabase)

        if (currentGroup != null) {
            val newSnapshot = GroupSharingState()
            copyGroupToSnapshot(currentGroup, newSnapshot, snapshot)

            pruneSnapshot(snapshot, newSnapshot)
            collectHostIdsToShare(newSnapshot, snapshot, shared)
            collectSharedChanges(newSnapshot, shared)

            val updatedSnapshot = loadSnapshot()

            unshareItems(updatedSnapshot)
        }
    }

    // Two-phase share. The first phase only computes, in the background, which chained hosts under
    // other root groups the share would need; the subtree built for that is then discarded. On the
    // main thread, that result picks the continuation handed to actions: with no such hosts, done
    // runs shareGroupRecursively; otherwise done runs moveHostsToGroup, which moves those hosts
    // and then shares. Either way, the second phase reloads everything.
    fun shareGroupWithCallbacks(
        group: GroupDBModel,
        shared: Boolean,
        actions: ShareActions,
        callback: SharingCallback
    ) {
        scope.launch {
            try {
                val snapshot = loadSnapshot()
                val groupSnapshot = buildGroupSnapshot(group, snapshot)

                pruneSnapshot(snapshot, groupSnapshot)
                val hostIds = collectHostIdsToShare(groupSnapshot, snapshot, shared)

                withContext(Dispatchers.Main) {
                    // When shared is false, collectHostIdsToShare returns no ids, so unsharing
                    // always takes this path.
                    if (hostIds.isEmpty()) {
                        actions.onShareDone {
                            shareGroupRecursively(group, shared, callback)
                        }
                    } else {
                        // Hosts from other groups are chained to this group and have to be moved into it first
                        actions.onShareDoneWithIds(hostIds) {
                            moveHostsToGroup(group, hostIds, shared, callback)
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    callback.onError(e.message ?: "Unknown error happened while sharing.")
                }
            }
        }
    }
}
