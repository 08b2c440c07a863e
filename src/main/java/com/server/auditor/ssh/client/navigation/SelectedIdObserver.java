package com.server.auditor.ssh.client.navigation;

import com.server.auditor.ssh.client.fragments.hostngroups.HostConnectionHandler;

public final class SelectedIdObserver implements HostConnectionHandler.ConnectionCallback {
    private final SshNavigationDrawerActivity.ListenerManager listenerManager;

    /**
     * Passes the result id straight to selectHostGroup; as a boxed Long it may be null.
     */
    @Override
    public final void onResult(Long l) {
        this.listenerManager.selectHostGroup(l);
    }

    public SelectedIdObserver(SshNavigationDrawerActivity.ListenerManager listenerManager) {
        this.listenerManager = listenerManager;
    }
}
