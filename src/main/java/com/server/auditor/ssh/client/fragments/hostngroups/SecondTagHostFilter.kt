/*
 * Predicate over tag-host links: true only when the link is shared and refers to the given tag id.
 */
package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.TagHostDBModel

class SecondTagHostFilter(
    private val tagId: Long
) : Function1<TagHostDBModel, Boolean> {
    override fun invoke(model: TagHostDBModel): Boolean =
        model.tagId == tagId && model.isShared
}
