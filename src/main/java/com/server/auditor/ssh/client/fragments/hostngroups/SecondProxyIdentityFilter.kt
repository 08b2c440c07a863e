/*
 * Predicate over proxies: true only when a shared proxy's identity id equals the given one;
 * proxies without an identity fail.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.ProxyDBModel

class SecondProxyIdentityFilter(
    private val identityId: Long
) : Function1<ProxyDBModel, Boolean> {
    override fun invoke(model: ProxyDBModel): Boolean =
        model.identityId != null && model.identityId == identityId && model.isShared
}
