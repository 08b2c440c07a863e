/*
 * Dialog click listener that forwards the clicked index to GroupsFragment.onDialogClick, along
 * with the group list and group captured at construction.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.DialogInterface;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.ArrayList;

public final class GroupDialogClickListener implements DialogInterface.OnClickListener {
    private final GroupsFragment presenter;
    private final ArrayList groups;
    private final GroupDBModel group;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.presenter.onDialogClick(this.groups, this.group, dialogInterface, which);
    }

    public GroupDialogClickListener(GroupsFragment presenter, ArrayList groups, GroupDBModel group) {
        this.presenter = presenter;
        this.groups = groups;
        this.group = group;
    }
}
