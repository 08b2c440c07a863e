/*
 * Singleton listener that forwards each access-granted callback to the drawer activity's static
 * handler and holds no state of its own.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.helpers.access.callbacks.AccessGrantedListener;

public final class AccessCallback implements AccessGrantedListener {
    public static final AccessCallback INSTANCE = new AccessCallback();

    private AccessCallback() {
    }

    @Override
    public final void onAccessGranted() {
        SshNavigationDrawerActivity.handleAccessGranted();
    }
}
