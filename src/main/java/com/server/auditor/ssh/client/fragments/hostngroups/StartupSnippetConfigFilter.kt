/*
 * Predicate over SSH remote configs: matches a shared config that uses the given snippet id as its
 * startup snippet, and rejects configs without one.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel

class StartupSnippetConfigFilter(
    private val snippetId: Long
) : Function1<SshRemoteConfigDBModel, Boolean> {
    override fun invoke(model: SshRemoteConfigDBModel): Boolean =
        model.startupSnippetId != null && model.startupSnippetId == snippetId && model.isShared
}
