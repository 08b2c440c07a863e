/*
 * Matches a shared identity that no shared proxy in the given state refers to.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.IdentityDBModel

class UnlinkedIdentityFilter(
    private val state: GroupSharingState
) : Function1<IdentityDBModel, Boolean> {
    /**
     * Each call scans every proxy in the state, and one shared proxy with this identity id is
     * enough to reject the identity.
     */
    override fun invoke(identityDBModel: IdentityDBModel): Boolean =
        identityDBModel.isShared && state.proxies().filterValues { proxyDBModel ->
            proxyDBModel.identityId != null && proxyDBModel.identityId == identityDBModel.idInDatabase && proxyDBModel.isShared
        }.isEmpty()
}
