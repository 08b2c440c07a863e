/*
 * Forwards taps on a view to the fragment's onSyncButtonClick with the tapped view;
 * SyncClickListener calls the same method.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class StartSyncClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public StartSyncClickListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onSyncButtonClick(view);
    }
}
