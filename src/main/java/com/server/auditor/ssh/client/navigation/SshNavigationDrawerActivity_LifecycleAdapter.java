/*
 * Relays lifecycle events to SshNavigationDrawerActivity; only ON_RESUME triggers a call, to
 * updateBottomNavigationViewVisibility.
 */
package com.server.auditor.ssh.client.navigation;

/**
 * Lifecycle adapter for SshNavigationDrawerActivity.
 */
public  class SshNavigationDrawerActivity_LifecycleAdapter implements androidx.lifecycle.GeneratedAdapter {
    final SshNavigationDrawerActivity activity;

    SshNavigationDrawerActivity_LifecycleAdapter(SshNavigationDrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void callMethods(androidx.lifecycle.LifecycleOwner owner, androidx.lifecycle.Lifecycle.Event event,
            boolean onAny, androidx.lifecycle.MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The ON_ANY pass returns at once; only the specific-event pass calls the activity.
        if (onAny) {
            return;
        }
        if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
            // With a logger, the call runs only if the logger approves this name with call type 1;
            // without one it always runs.
            if (!hasLogger || logger.approveCall("updateBottomNavigationViewVisibility", 1)) {
                activity.updateBottomNavigationViewVisibility();
            }
        }
    }
}
