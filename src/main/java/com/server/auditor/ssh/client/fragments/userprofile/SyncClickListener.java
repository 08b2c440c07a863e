/*
 * Forwards taps to the fragment's onSyncButtonClick with the tapped view, exactly as
 * StartSyncClickListener does.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class SyncClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public SyncClickListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onSyncButtonClick(view);
    }
}
