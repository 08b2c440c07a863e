/*
 * Group-load callback that passes the loaded group, together with its fragment, to the static
 * GroupsFragment.onGroupLoaded.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.GroupLoadCallback;

public final class GroupModelListener implements GroupLoadCallback {
    private final GroupsFragment presenter;

    @Override
    public final void onGroupLoaded(GroupDBModel group) {
        GroupsFragment.onGroupLoaded(this.presenter, group);
    }

    public GroupModelListener(GroupsFragment presenter) {
        this.presenter = presenter;
    }
}
