/*
 * Predicate over proxies: true only for a shared proxy linked to the given identity id; a null
 * identity id never matches.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.ProxyDBModel

class ProxyIdentityFilter(
    private val identityId: Long
) : Function1<ProxyDBModel, Boolean> {
    override fun invoke(model: ProxyDBModel): Boolean =
        model.identityId != null && model.identityId == identityId && model.isShared
}
