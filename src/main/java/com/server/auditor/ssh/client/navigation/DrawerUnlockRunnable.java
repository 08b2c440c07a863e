/*
 * Runnable that, when run, sets the drawer lock mode of the held activity's drawer layout to 1. It
 * touches a view, so it must run on the UI thread.
 */
package com.server.auditor.ssh.client.navigation;

class DrawerUnlockRunnable implements Runnable {
    final SshNavigationDrawerActivity activity;

    DrawerUnlockRunnable(SshNavigationDrawerActivity sshNavigationDrawerActivity) {
        this.activity = sshNavigationDrawerActivity;
    }

    @Override
    public void run() {
        this.activity.drawerLayout.setDrawerLockMode(1);
    }
}
