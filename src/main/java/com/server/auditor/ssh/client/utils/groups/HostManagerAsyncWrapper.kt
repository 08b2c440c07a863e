/*
 * Adds, updates and moves hosts on Dispatchers.Default while checking their SSH jump chains, and
 * posts every result or error back on Dispatchers.Main through the caller's callbacks. When
 * sharing is available and enabled, the chain hosts are reloaded and checked before anything is
 * saved. A non-empty set of problem chain ids goes to a separate callback, and the save is
 * skipped. collectChainHosts flattens nested chains, and findRootGroupId climbs the group tree, so
 * chain hosts can be compared by the root group they sit under. Each call builds its own scope
 * with a SupervisorJob, and the returned Job is the only handle to cancel it.
 */
package com.server.auditor.ssh.client.utils.groups

import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter
import com.server.auditor.ssh.client.database.adapters.TagDBAdapter
import com.server.auditor.ssh.client.database.adapters.TagHostDBAdapter
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.database.models.TagDBModel
import com.server.auditor.ssh.client.models.ChainingHost
import com.server.auditor.ssh.client.models.Host
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Flattens a host chain recursively. Each host whose id is not yet in idsSet is recorded there,
 * and the chain stored for its own SSH config is expanded first. Example: chainList [A, B], where
 * A's config has chain [C], gives hostList [C, A, B]. The caller's idsSet is mutated and shared
 * down the recursion, so a host reached twice, even through a cycle, is added once and the
 * recursion stops. Returns null only for an empty chainList.
 */
fun collectChainHosts(idsSet: MutableSet<Long>,
                      configSshId: Long?,
                      chainList: List<Host>,
                      chainHostsDBAdapter: ChainHostsDBAdapter): ChainingHost? {

    val hosts = arrayListOf<Host>()

    return if (chainList.isEmpty()) null else {
        chainList.forEach { chainingHost ->
            val sshProperties = chainingHost.sshProperties
            if (!idsSet.contains(chainingHost.id)) {
                idsSet.add(chainingHost.id)

                if (sshProperties != null) {
                    // The nested chain is looked up by this host's SSH config dbId, and that id
                    // becomes the configSshId of the nested result.
                    val dbModelAppModel = chainHostsDBAdapter.getChainHostAppModelByConfigId(sshProperties.dbId)

                    if (dbModelAppModel != null) {
                        val nestedHosts = collectChainHosts(idsSet, sshProperties.dbId, dbModelAppModel.hostList, chainHostsDBAdapter)
                        if (nestedHosts != null) {
                            hosts.addAll(nestedHosts.hostList)
                        }
                    }
                }

                // Added after its nested hosts, so the list runs from the innermost jump outward.
                hosts.add(chainingHost)
            }
        }

        ChainingHost(configSshId, hosts)
    }
}

/**
 * Follows parentGroupId links until it reaches a group with no parent, and returns that group's
 * idInDatabase. Example: C under B under A, with A having no parent, gives A's idInDatabase.
 * Yields null when groupId is null or when any group on the way cannot be loaded.
 */
fun findRootGroupId(groupId: Long?, groupDBAdapter: GroupDBAdapter): Long? {
    return if (groupId == null) null else {
        val parentGroup = groupDBAdapter.getItemByLocalId(groupId)
        return if (parentGroup != null) {
            if (parentGroup.parentGroupId != null)
                findRootGroupId(parentGroup.parentGroupId, groupDBAdapter)
            else parentGroup.idInDatabase
        } else null
    }
}

/**
 * Updates an existing host unless the chain check returns ids. All three callbacks are invoked on
 * Dispatchers.Main.
 */
fun HostManager.updateHostAsync(
    hostId: Long,
    value: Host,
    chainingHosts: ChainingHost,
    tags: List<TagDBModel>,
    onIdCallback: IdCallback,
    chainIdsCallback: (Array<Long>) -> Unit,
    onErrorCallback: ErrorCallback
) = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
    try {
        // isNeedToCheck also requires the host's group to be shared, and it only steers
        // collectChainIds. The chain reload below runs whenever sharing is available and enabled.
        val isNeedToCheck = AppPreferences2.getInstance().isSharingAvailable() &&
                AppPreferences2.getInstance().isSharingEnabled() &&
                value.group?.isShared == true

        //we can use chain hosts only if it enabled
        if (AppPreferences2.getInstance().isSharingAvailable() &&
            AppPreferences2.getInstance().isSharingEnabled()) {

            // Replaces the caller's chain entries with fresh models loaded by id. This mutates the
            // passed ChainingHost, which updateHost then receives.
            chainingHosts.hostList = chainingHosts.hostList.map {
                hostsDBAdapter.getApplicationModel(it.id)
            }

            val rootGroupId = findRootGroupId(value.group?.idInDatabase, groupDBAdapter)
            val chainIds = collectChainIds(hostId, rootGroupId, chainingHosts, isNeedToCheck)

            // A non-empty result aborts the save: the ids go to chainIdsCallback, and neither
            // updateHost nor onIdCallback runs.
            if (chainIds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    chainIdsCallback.invoke(chainIds)
                }

                return@launch
            }
        }

        // A false result from updateHost becomes an IllegalStateException for onErrorCallback. The
        // hosts-changed notification is sent only on success.
        if (updateHost(hostId, value, chainingHosts, tags)) {
            App.getInstance().notifyHostsChanged()

            withContext(Dispatchers.Main) {
                onIdCallback.onId(hostId)
            }
        } else {
            withContext(Dispatchers.Main) {
                onErrorCallback.onError(IllegalStateException("Update host error."))
            }
        }

    } catch (e: Throwable) {
        // Any exception, database errors included, is reported on the main thread instead of
        // escaping the coroutine.
        withContext(Dispatchers.Main) {
            onErrorCallback.onError(e)
        }
    }
}

/**
 * Follows the same flow as updateHostAsync, but for a new host, and the id returned by addHost
 * goes to onIdCallback.
 */
fun HostManager.addHostAsync(
    value: Host,
    chainingHosts: ChainingHost,
    tags: List<TagDBModel>,
    onIdCallback: IdCallback,
    chainIdsCallback: (Array<Long>) -> Unit,
    onErrorCallback: ErrorCallback
) = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
    try {
        val isNeedToCheck = AppPreferences2.getInstance().isSharingAvailable() &&
                AppPreferences2.getInstance().isSharingEnabled() &&
                value.group?.isShared == true

        //we can use chain hosts only if it enabled
        if (AppPreferences2.getInstance().isSharingAvailable() &&
            AppPreferences2.getInstance().isSharingEnabled()) {

            chainingHosts.hostList = chainingHosts.hostList.map {
                hostsDBAdapter.getApplicationModel(it.id)
            }

            val rootGroupId = findRootGroupId(value.group?.idInDatabase, groupDBAdapter)
            // Null is passed as the host id because the host has no id yet.
            val chainIds = collectChainIds(null, rootGroupId, chainingHosts, isNeedToCheck)

            if (chainIds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    chainIdsCallback.invoke(chainIds)
                }

                return@launch
            }
        }

        // Only an exception from addHost reaches onErrorCallback here. Unlike the update path,
        // this path makes no notifyHostsChanged call.
        val id = addHost(value, chainingHosts, tags)

        withContext(Dispatchers.Main) {
            onIdCallback.onId(id)
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            onErrorCallback.onError(e)
        }
    }
}

/**
 * Moves hosts to groupDBModel in two passes. The first pass only checks chains and stores nothing,
 * and the second saves each host. A null groupDBModel sets each host's group to null.
 */
fun HostManager.moveToGroupAsync(hostsDBAdapter: HostsDBAdapter,
                                 chainHostsDBAdapter: ChainHostsDBAdapter,
                                 tagsDBAdapter: TagDBAdapter,
                                 tagsHostsDBAdapter: TagHostDBAdapter, ids: Array<Long>,
                                 groupDBModel: GroupDBModel?,
                                 onSuccessCallback: SuccessListener,
                                 onSaveCallback: HostsSaveCallback,
                                 onErrorCallback: ErrorCallback,
) = CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
    try {
        // A hash set, so a chain host reached from several moved hosts is reported once.
        val chainIds = hashSetOf<Long>()

        val rootGroupId = if (groupDBModel != null) {
            findRootGroupId(groupDBModel.idInDatabase, groupDBAdapter)
        } else null

        for (hostId in ids) {
            val hostToMove = hostsDBAdapter.getApplicationModel(hostId)

            if (hostToMove != null) {
                // Set so that isNeedToCheck below sees the target group. This loaded object is
                // dropped after the first pass.
                hostToMove.group = groupDBModel

                hostToMove.sshProperties?.let {
                    chainHostsDBAdapter.getChainHostAppModelByConfigId(it.dbId)
                }?.let { chain ->
                    // we can use chain hosts only when it enable and host is shared
                    val isNeedToCheck = AppPreferences2.getInstance().isSharingAvailable() &&
                                        AppPreferences2.getInstance().isSharingEnabled() &&
                                        hostToMove.group != null &&
                                        hostToMove.group!!.isShared

                    if (AppPreferences2.getInstance().isSharingAvailable() &&
                        AppPreferences2.getInstance().isSharingEnabled()) {
                        // Seeding idsSet with hostId keeps the moved host out of its own flattened
                        // chain, even when the chain leads back to it.
                        collectChainHosts(mutableSetOf(hostId), chain.sshConfigId, chain.hostList, chainHostsDBAdapter).let {
                            it?.hostList?.forEach { host ->
                                val rootFoundHostGroup = host.group?.let {
                                    findRootGroupId(host.group?.idInDatabase, groupDBAdapter)
                                }

                                // A chain host is flagged when the target group is shared and the
                                // host is either not shared or under a different root group,
                                // unless the host is itself being moved. Example: moving into a
                                // shared group rooted at 5 flags a shared chain host rooted at 7.
                                // It also flags a chain host with no group, whose root is null.
                                if (isNeedToCheck
                                    && (!host.isShared || rootGroupId != rootFoundHostGroup)
                                            && !ids.contains(host.id)) {
                                    chainIds.add(host.id)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Any flagged host cancels the whole move: the ids go to onSaveCallback, and no host is
        // saved.
        if (chainIds.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                onSaveCallback.onIdsSelected(chainIds.toTypedArray())
            }
        } else {
            var isAllUpdated = true
            for (hostId in ids) {
                // Hosts are reloaded because the first pass kept none. Ids that no longer load are
                // skipped and do not count as failures.
                val hostToUpdate = hostsDBAdapter.getApplicationModel(hostId)

                if (hostToUpdate == null) continue

                // Tags are rebuilt from this host's non-deleted tag links, dropping links whose
                // tag cannot be loaded, so the existing tags are passed on to updateHost.
                val tagsForHost = tagsHostsDBAdapter.itemListWhichNotDeleted.filter {
                    it.hostId == hostId
                }

                val hostTagsList = arrayListOf<TagDBModel>()
                tagsForHost.forEach { tag ->
                    val currentTag = tagsDBAdapter.getItemByLocalId(tag.tagId)
                    if (currentTag != null) hostTagsList.add(currentTag)
                }

                hostToUpdate.group = groupDBModel
                val chain = hostToUpdate.sshProperties?.let {
                    chainHostsDBAdapter.getChainHostAppModelByConfigId(it.dbId)
                }

                // A failed update is recorded, but the loop goes on, so the remaining hosts are
                // still saved.
                if (!updateHost(hostId, hostToUpdate, chain, hostTagsList)) isAllUpdated = false
            }

            // Sent even after a partial failure, since the other hosts may already be saved.
            App.getInstance().notifyHostsChanged()

            withContext(Dispatchers.Main) {
                if (isAllUpdated) onSuccessCallback.onSuccess()
                else onErrorCallback.onError(IllegalStateException("Update host error."))
            }
        }
    } catch (e: Throwable) {
        withContext(Dispatchers.Main) {
            onErrorCallback.onError(e)
        }
    }
}
