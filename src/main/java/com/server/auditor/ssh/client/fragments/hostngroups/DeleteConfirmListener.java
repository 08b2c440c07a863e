/*
 * Dialog button handler that routes a delete confirmation to its GroupsFragment. It holds the
 * selection list and action mode given at construction and forwards them, with the dialog and the
 * pressed button index, on every click.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.content.DialogInterface;

import androidx.appcompat.view.ActionMode;

import java.util.List;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final List selectedItems;
    private final ActionMode actionMode;
    private final GroupsFragment fragment;

    public DeleteConfirmListener(GroupsFragment fragment, List selectedItems, ActionMode actionMode) {
        this.fragment = fragment;
        this.selectedItems = selectedItems;
        this.actionMode = actionMode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        fragment.onDeleteConfirmed(this.selectedItems, this.actionMode, dialog, which);
    }
}
