/*
 * Group-load callback that opens each loaded group through GroupsFragment.openGroup.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.utils.groups.GroupLoadCallback;

public final class GroupModelCallback implements GroupLoadCallback {
    private final GroupsFragment presenter;

    @Override
    public final void onGroupLoaded(GroupDBModel model) {
        this.presenter.openGroup(model);
    }

    public GroupModelCallback(GroupsFragment presenter) {
        this.presenter = presenter;
    }
}
