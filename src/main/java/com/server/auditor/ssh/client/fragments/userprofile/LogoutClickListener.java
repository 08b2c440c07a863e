/*
 * Forwards taps on a view to the fragment's onLogoutClick with the tapped view; the dialog's
 * answer goes through ForwardOnDialogClick instead.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class LogoutClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public LogoutClickListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onLogoutClick(view);
    }
}
