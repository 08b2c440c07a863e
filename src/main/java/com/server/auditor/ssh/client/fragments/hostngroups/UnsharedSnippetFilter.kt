/*
 * Matches a shared snippet that no shared SSH config in the state uses as its startup snippet.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.SnippetDBModel

class UnsharedSnippetFilter(
    private val state: GroupSharingState
) : Function1<SnippetDBModel, Boolean> {
    override fun invoke(snippet: SnippetDBModel): Boolean =
        run {
            // The whole config collection is filtered on each call, so the cost grows with the
            // number of configs.
            snippet.isShared && state.sshConfigs().filterValues { model ->
                model.startupSnippetId != null && model.startupSnippetId == snippet.idInDatabase && model.isShared
            }.isEmpty()
        }
}
