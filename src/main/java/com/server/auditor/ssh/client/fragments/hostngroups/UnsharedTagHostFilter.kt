/*
 * Matches a shared tag-host link whose host is missing from the state or is present but not
 * shared.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.TagHostDBModel

class UnsharedTagHostFilter(
    private val state: GroupSharingState
) : Function1<TagHostDBModel, Boolean> {
    override fun invoke(model: TagHostDBModel): Boolean =
        model.isShared && state.hosts().filterValues { hostDBModel -> model.hostId == hostDBModel.idInDatabase && hostDBModel.isShared }.isEmpty()
}
