/*
 * Forwards taps on a view to the fragment's onChangePasswordClick with the tapped view;
 * PasswordClickListener forwards to the same method.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class ChangePasswordClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public ChangePasswordClickListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onChangePasswordClick(view);
    }
}
