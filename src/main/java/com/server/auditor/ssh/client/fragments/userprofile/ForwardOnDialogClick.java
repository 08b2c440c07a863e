/*
 * Passes dialog button clicks to the fragment's onLogoutDialogClick with both the dialog and the
 * which value, so the fragment can tell which button was pressed.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.content.DialogInterface;

public final class ForwardOnDialogClick implements DialogInterface.OnClickListener {
    private final UserProfileFragment fragment;

    public ForwardOnDialogClick(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.fragment.onLogoutDialogClick(dialogInterface, which);
    }
}
