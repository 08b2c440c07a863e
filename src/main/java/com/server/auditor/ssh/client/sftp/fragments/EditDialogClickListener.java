/*
 * Bridges a dialog button click to the owner, together with the EditText captured at construction.
 * This lets the owner read the typed text when the button fires.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;
import android.widget.EditText;

public final class EditDialogClickListener implements DialogInterface.OnClickListener {
    private final SftpListOwner owner;
    private final EditText input;

    public EditDialogClickListener(SftpListOwner owner, EditText input) {
        this.owner = owner;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.onEditDialogClick(input, dialogInterface, i);
    }
}
