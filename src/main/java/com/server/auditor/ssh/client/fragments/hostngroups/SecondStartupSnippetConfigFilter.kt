/*
 * Predicate over SSH remote configs: true for a shared config whose startup snippet id equals the
 * given id; configs without a startup snippet never match.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel

class SecondStartupSnippetConfigFilter(
    private val snippetId: Long
) : Function1<SshRemoteConfigDBModel, Boolean> {
    override fun invoke(model: SshRemoteConfigDBModel) =
        model.startupSnippetId != null && model.startupSnippetId == snippetId && model.isShared
}
