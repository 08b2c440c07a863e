package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.database.models.GroupDBModel

/** A copy of the group tree: each not-deleted group by its local id. */
class GroupDataSet {
    val groups: MutableMap<Long, GroupDBModel> = LinkedHashMap()
}
