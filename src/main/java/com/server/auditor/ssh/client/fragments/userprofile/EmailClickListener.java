/*
 * Forwards taps on a view to the fragment's onVerifyEmailClick and passes the tapped view; the
 * fragment reference is fixed at construction.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class EmailClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public EmailClickListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onVerifyEmailClick(view);
    }
}
