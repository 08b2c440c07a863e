package com.server.auditor.ssh.client.fragments.hostngroups

import com.server.auditor.ssh.client.app.App
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.utils.HostIdListUtils

/**
 * The group tree before and after a group editor's save, to find what the save would share.
 */
class GroupFormState {

    /** The stored tree, as copies that can be changed without touching the database. */
    fun toDataSet(): GroupDataSet {
        val dataSet = GroupDataSet()
        for (group in App.getInstance().groupDBAdapter.itemListWhichNotDeleted) {
            dataSet.groups[group.idInDatabase] = group
        }
        return dataSet
    }

    private var edited: GroupDBModel? = null

    /** Forgets the edited group, so the next applyTo starts from the stored tree alone. */
    fun reset() {
        edited = null
    }

    /** newSet becomes oldSet with the edited group in it, under its new parent. */
    fun applyTo(model: GroupDBModel, newSet: GroupDataSet, oldSet: GroupDataSet) {
        newSet.groups.putAll(oldSet.groups)
        val parent = model.parentGroupDBModel
        if (parent != null && parent.idInDatabase != model.idInDatabase) {
            model.parentGroupId = parent.idInDatabase
        } else if (parent == null) {
            model.parentGroupId = null
        }
        newSet.groups[model.idInDatabase] = model
        edited = model
    }

    /**
     * When the edited group ends up shared: the hosts outside its root group (as newSet has it)
     * that the chains of the hosts under it use. They must move into the group before the save;
     * empty otherwise.
     */
    fun collectChangedIds(newSet: GroupDataSet, oldSet: GroupDataSet, isShared: Boolean): Array<Long> {
        val model = edited ?: return emptyArray()
        if (!isShared) return emptyArray()
        val root = rootOf(model.idInDatabase, newSet) ?: return emptyArray()
        val subtree = newSet.groups.keys.filter { rootOf(it, newSet) == root }.toSet()
        val hostsDBAdapter = App.getInstance().hostDBAdapter
        val chainHostsDBAdapter = App.getInstance().chainHostsDBAdapter
        val result = linkedSetOf<Long>()
        for (groupId in subtree) {
            for (host in hostsDBAdapter.getItemsListByGroupId(groupId)) {
                val chain = chainHostsDBAdapter.getItemBySshConfigId(host.sshConfigId ?: continue) ?: continue
                result.addAll(HostIdListUtils.parseHostIds(chain.chainigHosts).filter { chainHostId ->
                    val chainHostGroup = hostsDBAdapter.getItemByLocalId(chainHostId)?.groupId
                    chainHostGroup == null || chainHostGroup !in subtree
                })
            }
        }
        return result.toTypedArray()
    }

    private fun rootOf(groupId: Long, dataSet: GroupDataSet): Long? {
        var current: Long? = groupId
        var steps = 0
        while (current != null && steps++ < dataSet.groups.size + 1) {
            val parentId = dataSet.groups[current]?.parentGroupId ?: return current
            current = parentId
        }
        return null
    }
}
