/*
 * Forwards taps on a view to the fragment's onRestoreClick with the tapped view; the fragment is
 * fixed at construction.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class ResetClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public ResetClickListener(UserProfileFragment fragment2) {
        this.fragment = fragment2;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onRestoreClick(view);
    }
}
