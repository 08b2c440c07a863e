/*
 * Forwards a list dialog click to the owner with the item list captured at construction. The owner
 * can then map the clicked index back to an entry.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

import java.util.List;

public final class ListDialogClickListener implements DialogInterface.OnClickListener {
    private final SftpListOwner owner;
    private final List items;

    public ListDialogClickListener(SftpListOwner owner, List items) {
        this.owner = owner;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.onListDialogClick(items, dialogInterface, i);
    }
}
