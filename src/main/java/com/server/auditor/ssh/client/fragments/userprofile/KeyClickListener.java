/*
 * Forwards taps on a view to the fragment's onKeyClick with the tapped view; it keeps only the
 * fragment given at construction.
 */
package com.server.auditor.ssh.client.fragments.userprofile;

import android.view.View;

public final class KeyClickListener implements View.OnClickListener {
    private final UserProfileFragment fragment;

    public KeyClickListener(UserProfileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.onKeyClick(view);
    }
}
