/*
 * Routes a dialog button click, with the dialog and the clicked button index, straight to the
 * owner's onDialogClick. It does not itself check which button was pressed.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

public final class DialogPositiveClickListener implements DialogInterface.OnClickListener {
    private final SftpListOwner.SftpDialogOwner owner;

    public DialogPositiveClickListener(SftpListOwner.SftpDialogOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.onDialogClick(dialogInterface, i);
    }
}
