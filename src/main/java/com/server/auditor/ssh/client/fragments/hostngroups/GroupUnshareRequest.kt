package com.server.auditor.ssh.client.fragments.hostngroups

import androidx.core.util.forEach
import com.server.auditor.ssh.client.database.models.GroupDBModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Unshares a group and what was shared with it (SharingHelper's sharing pass with the flag off),
 * the changed rows saved for the next sync. Starts when created; the callback is called on the
 * main thread with the groups it unshared, or with the error text.
 */
class GroupUnshareRequest(group: GroupDBModel, callback: ErrorCallback) {

    interface ErrorCallback {
        fun onSuccess(dataSet: GroupDataSet)
        fun onError(msg: String)
    }

    init {
        val sharingHelper = SharingHelper()
        CoroutineScope(Dispatchers.Default).launch {
            sharingHelper.canShareGroupSilentlyCoroutine(group, false, object : SharingHelper.ShareActions {
                override fun onShareDone(done: () -> Unit) = done()

                override fun onShareDoneWithIds(ids: Array<Long>, done: () -> Unit) = done()
            }, object : SharingHelper.SharingCallback {
                override fun onSnapshotReady(snapshot: GroupSharingState) {
                    val dataSet = GroupDataSet()
                    snapshot.groups.forEach { id, model -> dataSet.groups[id] = model }
                    callback.onSuccess(dataSet)
                }

                override fun onError(message: String) = callback.onError(message)
            })
        }
    }
}
