/*
 * Forwards taps to the fragment's onChangePasswordClick, the same target as
 * ChangePasswordClickListener, and passes the tapped view along.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class PasswordClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public PasswordClickListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onChangePasswordClick(view);
    }
}
