/*
 * Runnable that calls applyGroupList on its GroupsFragment with the group and list captured at
 * construction, so the call can be posted to run later.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.List;

public final class GroupListRunnable implements Runnable {
    private final GroupsFragment presenter;
    private final GroupDBModel group;
    private final List groups;

    @Override
    public final void run() {
        this.presenter.applyGroupList(this.group, this.groups);
    }

    public GroupListRunnable(GroupsFragment presenter, GroupDBModel group, List groups) {
        this.presenter = presenter;
        this.group = group;
        this.groups = groups;
    }
}
