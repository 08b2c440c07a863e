/*
 * Host-save callback that holds a group and ids chosen beforehand. When new ids are selected, it
 * asks its GroupMoveHandler to move the group using both id arrays.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.HostsSaveCallback;

public final class GroupMoveCallback implements HostsSaveCallback {
    private final Long[] selectedIds;
    private final GroupDBModel group;
    private final GroupMoveHandler owner;

    public GroupMoveCallback(GroupMoveHandler owner, GroupDBModel group, Long[] selectedIds) {
        this.owner = owner;
        this.group = group;
        this.selectedIds = selectedIds;
    }

    @Override
    public final void onIdsSelected(Long[] ids) {
        owner.moveGroup(group, selectedIds, ids);
    }
}
