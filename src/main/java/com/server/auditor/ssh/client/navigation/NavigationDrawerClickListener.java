/*
 * Click listener that passes each clicked view to setWhiteBackground on the drawer activity it
 * holds.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

public final class NavigationDrawerClickListener implements View.OnClickListener {
    private final SshNavigationDrawerActivity activity;

    public NavigationDrawerClickListener(SshNavigationDrawerActivity sshNavigationDrawerActivity) {
        this.activity = sshNavigationDrawerActivity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.setWhiteBackground(view);
    }
}
