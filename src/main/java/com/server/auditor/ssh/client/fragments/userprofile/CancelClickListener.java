/*
 * Forwards taps on a view to the fragment's onCancelClick and passes the tapped view along; it
 * holds no state except the fragment.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class CancelClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public CancelClickListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onCancelClick(view);
    }
}
