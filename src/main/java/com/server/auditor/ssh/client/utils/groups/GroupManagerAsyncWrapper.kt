/*
 * Runs group database work on background dispatchers and reports results on the main dispatcher
 * through callbacks and lambdas. Saving picks update or add by whether the model has a positive
 * local id; an update may stop early and pass the ids of affected groups to onIdsSaved instead.
 * Loading, cycle repair and the duplicate check each launch in their own SupervisorJob scope. Only
 * the save returns its Job to the caller.
 */
package com.server.auditor.ssh.client.utils.groups

import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.fragments.hostngroups.GroupDataSet
import com.server.auditor.ssh.client.fragments.hostngroups.GroupFormState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── group save ───────────────────────────────────────────────────────

fun saveGroupAsync(
    callback: GroupSaveCallback,
    model: GroupDBModel,
    onFinished: () -> Unit,
    onIdsSaved: (Array<Long>) -> Unit,
    onError: (Throwable) -> Unit
): Job {
    return CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
        try {
            withContext(Dispatchers.Default) {
                // A positive local id means the group already exists and takes the update path;
                // zero or a negative id means it is added.
                if (model.idInDatabase > 0) {
                    val isSyncEnabled = AppPreferences2.getInstance().isSyncEnabled
                    val isTeamEnabled = AppPreferences2.getInstance().isTeamFeatureAvailable
                    val parent = model.parentGroupDBModel
                    // A group counts as shared only when sync and team features are both on. A
                    // child takes its parent's flag, and a root group uses its own: with both
                    // features on, a shared parent and an unshared model give true.
                    val isGroupShared = isSyncEnabled && isTeamEnabled &&
                        ((parent != null && parent.isShared) || (parent == null && model.isShared))

                    val formState = GroupFormState()
                    val oldSet = formState.toDataSet()
                    if (parent != null) {
                        // The !! throws if the old set has no entry for this id; the catch below
                        // sends that to onError.
                        oldSet.groups[model.idInDatabase]!!.parentGroupId = parent.idInDatabase
                    } else if (isGroupShared) {
                        oldSet.groups[model.idInDatabase]!!.isShared = true
                    }

                    val newSet = GroupDataSet()
                    formState.applyTo(model, newSet, oldSet)

                    // A non-empty result means other groups are affected. The ids go to
                    // onIdsSaved, and onGroupUpdated, onFinished and onGroupSaved are all skipped;
                    // the return leaves only the background block.
                    val inheritIds = formState.collectChangedIds(newSet, oldSet, isGroupShared)
                    if (inheritIds.isNotEmpty()) {
                        withContext(Dispatchers.Main) { onIdsSaved(inheritIds) }
                        return@withContext
                    }

                    callback.onGroupUpdated(model)
                } else {
                    callback.onGroupAdded(model)
                }

                withContext(Dispatchers.Main) {
                    onFinished()
                    callback.onGroupSaved(model.parentGroupId)
                }
            }
        } catch (t: Throwable) {
            // Failures from the callbacks as well as the database work all end up here, on the
            // main dispatcher.
            withContext(Dispatchers.Main) { onError(t) }
        }
    }
}

// ── load group by local id ──────────────────────────────────────────

fun requestGroupByLocalId(
    adapter: GroupDBAdapter,
    localId: Long,
    callback: GroupLoadCallback
) {
    CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
        try {
            val model = adapter.getItemByLocalId(localId)
            withContext(Dispatchers.Main) { callback.onGroupLoaded(model) }
        } catch (e: Throwable) {
            // An exception is reported the same way as a null model.
            withContext(Dispatchers.Main) { callback.onGroupLoaded(null) }
        }
    }
}

// ── fix cyclic reference ────────────────────────────────────────────

fun findAndFixCycles(
    adapter: GroupDBAdapter,
    model: GroupDBModel,
    onFinished: () -> Unit
) {
    CoroutineScope(Dispatchers.Default + SupervisorJob()).launch {
        val parent = model.parentGroupDBModel
        if (parent != null && parent.idInDatabase != model.idInDatabase) {
            // If the new parent lies inside the model's own subtree, the model's direct children
            // are first moved to its current parent. Example: with B a child of A, making B the
            // parent of A finds B under A, so B takes A's old parent and A then goes under B.
            if (hasGroupInSubtree(adapter, model, parent.idInDatabase)) {
                val children = adapter.getItemsListByGroupId(model.idInDatabase)
                for (child in children) {
                    child.parentGroupId = model.parentGroupId
                    App.getDatabase().getGroupAdapter().putItem(child)
                }
            }
            // This changes only the in-memory model; the model itself is not stored here.
            model.parentGroupId = parent.idInDatabase
        }
        // onFinished runs whether or not a cycle was found.
        withContext(Dispatchers.Main) { onFinished() }
    }
}

// ── check repeating groups ──────────────────────────────────────────

fun checkRepeating(model: GroupDBModel, onResult: (Boolean) -> Unit) {
    CoroutineScope(Dispatchers.Main + SupervisorJob()).launch {
        val isRepeating = withContext(Dispatchers.Default) {
            App.getDatabase().getGroupAdapter().checkOnRepeatInNotDeletedItems(model)
        }
        // The duplicate check runs in the background, and onResult is called back on the main
        // dispatcher.
        onResult(isRepeating)
    }
}

// ── private tree traversal ──────────────────────────────────────────

private fun hasGroupInSubtree(
    adapter: GroupDBAdapter,
    model: GroupDBModel,
    localId: Long
): Boolean {
    // A depth-first search over stored children that returns at the first match. Recursion goes as
    // deep as the subtree.
    val children = adapter.getItemsListByGroupId(model.idInDatabase)
    for (child in children) {
        if (child.idInDatabase == localId) return true
        if (hasGroupInSubtree(adapter, child, localId)) return true
    }
    return false
}
