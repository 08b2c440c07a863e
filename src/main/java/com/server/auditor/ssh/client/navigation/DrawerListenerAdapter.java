/*
 * Wraps a listener manager from the navigation drawer activity as a history action listener; the
 * constructor only stores that manager.
 */
package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.history.HistoryActionListener;

public final class DrawerListenerAdapter implements HistoryActionListener {
    private final SshNavigationDrawerActivity.ListenerManager listenerManager;

    public DrawerListenerAdapter(SshNavigationDrawerActivity.ListenerManager listenerManager) {
        this.listenerManager = listenerManager;
    }
}
