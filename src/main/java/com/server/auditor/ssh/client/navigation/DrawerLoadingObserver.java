/*
 * Forwards each value from an observed LiveData to onSyncStateChanged on the drawer activity it
 * was constructed with.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.Observer;

public final class DrawerLoadingObserver implements Observer {
    private final SshNavigationDrawerActivity activity;

    public DrawerLoadingObserver(SshNavigationDrawerActivity sshNavigationDrawerActivity) {
        this.activity = sshNavigationDrawerActivity;
    }

    @Override
    public final void onChanged(Object obj) {
        SshNavigationDrawerActivity sshNavigationDrawerActivity = this.activity;
        // The raw Observer type gives no compile-time check, so the value must be a Boolean or
        // null; any other type throws ClassCastException here.
        sshNavigationDrawerActivity.onSyncStateChanged((Boolean) obj);
    }
}
