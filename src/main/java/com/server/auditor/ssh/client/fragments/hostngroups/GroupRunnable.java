/*
 * Runnable that asks its GroupMoveHandler to move the group captured at construction.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

public final class GroupRunnable implements Runnable {
    private final GroupsFragment.GroupMoveHandler handler;
    private final GroupDBModel group;

    @Override
    public final void run() {
        this.handler.moveGroup(this.group);
    }

    public GroupRunnable(GroupsFragment.GroupMoveHandler handler, GroupDBModel group) {
        this.handler = handler;
        this.group = group;
    }
}
