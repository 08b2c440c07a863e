/*
 * Relays open and close toggles of the floating action menu to the drawer activity, passing the
 * toggle flag unchanged to scheduleDrawerUnlock.
 */
package com.server.auditor.ssh.client.navigation;

import com.github.clans.fab.FloatingActionMenu;

public final class NavigationMenuToggleListener implements FloatingActionMenu.OnMenuToggleListener {
    private final SshNavigationDrawerActivity activity;

    public NavigationMenuToggleListener(SshNavigationDrawerActivity sshNavigationDrawerActivity) {
        this.activity = sshNavigationDrawerActivity;
    }

    @Override
    public final void onMenuToggle(boolean z) {
        this.activity.scheduleDrawerUnlock(z);
    }
}
