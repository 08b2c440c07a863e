/*
 * Host-save callback that carries a group, its host list and a set of group ids until an id
 * selection arrives. It then passes all of them, plus the selected ids, to
 * GroupsFragment.onHostsSaved.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.HostsSaveCallback;

import java.util.List;

public final class GroupHostsCallback implements HostsSaveCallback {
    private final List hosts;
    private final Long[] groupIds;
    private final GroupDBModel group;
    private final GroupsFragment fragment;

    public GroupHostsCallback(GroupsFragment fragment, GroupDBModel group, List hosts, Long[] groupIds) {
        this.fragment = fragment;
        this.group = group;
        this.hosts = hosts;
        this.groupIds = groupIds;
    }

    @Override
    public final void onIdsSelected(Long[] ids) {
        // The ids captured at construction come before the newly selected ones in the call.
        fragment.onHostsSaved(this.group, this.hosts, this.groupIds, ids);
    }
}
