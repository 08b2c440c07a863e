/*
 * Predicate over tag-host links: matches a shared link whose tag id equals the one given.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.TagHostDBModel

class TagHostFilter(
    private val tagId: Long
) : Function1<TagHostDBModel, Boolean> {
    override fun invoke(model: TagHostDBModel): Boolean =
        model.tagId == tagId && model.isShared
}
