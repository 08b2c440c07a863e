/*
 * LiveData observer that casts each emitted value to Boolean and passes it, with the held
 * activity, to the activity's static state-change handler. A non-Boolean value throws
 * ClassCastException.
 */
package com.server.auditor.ssh.client.navigation;

import androidx.lifecycle.Observer;

public final class DrawerActivityObserver implements Observer {
    private final SshNavigationDrawerActivity activity;

    @Override
    public final void onChanged(Object obj) {
        SshNavigationDrawerActivity.onObservedStateChanged(this.activity, (Boolean) obj);
    }

    public DrawerActivityObserver(SshNavigationDrawerActivity sshNavigationDrawerActivity) {
        this.activity = sshNavigationDrawerActivity;
    }
}
