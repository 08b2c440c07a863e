/*
 * Matches a shared tag that has no shared link to a shared host in the state.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.TagDBModel

class UnsharedTagFilter(
    private val state: GroupSharingState
) : Function1<TagDBModel, Boolean> {
    override fun invoke(model: TagDBModel): Boolean =
        model.isShared && state.tagHosts().filterValues { tagHost ->
            tagHost.isShared && tagHost.tagId == model.idInDatabase && state.hosts()
                .indexOfKey(tagHost.hostId) >= 0 && state.hosts().get(tagHost.hostId).isShared
        }.isEmpty()
}
