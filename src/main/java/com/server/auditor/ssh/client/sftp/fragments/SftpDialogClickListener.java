/*
 * Sends a dialog button click, with its dialog and button index, to the fragment's
 * onDialogButtonClick. The listener keeps its fragment reference for as long as it lives.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import android.content.DialogInterface;

public final class SftpDialogClickListener implements DialogInterface.OnClickListener {
    private final SftpFragment fragment;

    public SftpDialogClickListener(SftpFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        fragment.onDialogButtonClick(dialogInterface, i);
    }
}
