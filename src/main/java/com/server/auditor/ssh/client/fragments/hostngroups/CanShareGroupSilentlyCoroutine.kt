/*
 * Decides off the main thread how a group's sharing change should go, then reports on the main
 * dispatcher. It loads parents, builds and prunes a snapshot for the group, collects host ids, and
 * gives the caller a deferred action that either shares the group recursively or moves those
 * hosts.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.GroupDBModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SharingHelper.canShareGroupSilentlyCoroutine(
    groupDBModel: GroupDBModel,
    isShare: Boolean,
    shareResultCallback: SharingHelper.ShareActions,
    errorCallback: SharingHelper.SharingCallback
) {
    try {
        val parents = loadSnapshot()
        val initial = buildGroupSnapshot(groupDBModel, parents)
        pruneSnapshot(parents, initial)
        val hostsIds = collectHostIdsToShare(initial, parents, isShare)
        // An empty id list leads to the recursive group share; any ids lead to moving exactly
        // those hosts.
        if (hostsIds.isEmpty()) withContext(Dispatchers.Main) {
            shareResultCallback.onShareDone {
                shareGroupRecursively(
                    groupDBModel,
                    isShare,
                    errorCallback
                )
            }
        } else withContext(Dispatchers.Main) {
            shareResultCallback.onShareDoneWithIds(hostsIds) {
                moveHostsToGroup(
                    groupDBModel,
                    hostsIds,
                    isShare,
                    errorCallback
                )
            }
        }
    } catch (throwable: Throwable) {
        withContext(Dispatchers.Main) {
            // A throwable without a message still produces a readable error text.
            errorCallback.onError(throwable.message ?: "Unknown error happened while sharing.")
        }
    }
}
