/*
 * Runs when the rename dialog appears. It passes the owner the dialog, its input field and the
 * current name, all fixed at construction, along with the shown DialogInterface, so the owner can
 * act once the dialog is on screen.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

public final class RenameDialogShowListener implements DialogInterface.OnShowListener {
    private final SftpListOwner.SftpRenameOwner owner;
    private final AlertDialog dialog;
    private final EditText input;
    private final String originalName;

    public RenameDialogShowListener(SftpListOwner.SftpRenameOwner owner, AlertDialog dialog, EditText input,
            String originalName) {
        this.owner = owner;
        this.dialog = dialog;
        this.input = input;
        this.originalName = originalName;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        owner.onRenameDialogShown(dialog, input, originalName, dialogInterface);
    }
}
