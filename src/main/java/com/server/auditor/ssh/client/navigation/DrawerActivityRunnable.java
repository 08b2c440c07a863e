/*
 * Runnable that calls resetSessionState on the held drawer activity whenever it runs, so the reset
 * can be handed over as a task.
 */
package com.server.auditor.ssh.client.navigation;

public final class DrawerActivityRunnable implements Runnable {

    private final SshNavigationDrawerActivity activity;

    public DrawerActivityRunnable(SshNavigationDrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.resetSessionState();
    }
}
