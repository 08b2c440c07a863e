/*
 * Relays each pull-to-refresh gesture from the SwipeRefreshLayout to the owner's
 * onRefreshRequested; no work is done here.
 */
package com.server.auditor.ssh.client.sftp.fragments;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final SftpListOwner owner;

    public SwipeRefreshListener(SftpListOwner owner) {
        this.owner = owner;
    }

    @Override
    public final void onRefresh() {
        owner.onRefreshRequested();
    }
}
