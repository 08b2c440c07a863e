package com.server.auditor.ssh.client.adapters.common;

import androidx.lifecycle.Observer;

import com.server.auditor.ssh.client.models.SyncState;

/**
 * Hands each account state to the holder, which shows the header that fits it.
 */
public final class NavHeaderUpdateObserver implements Observer<SyncState> {
    private final SyncPanelViewHolder holder;

    public NavHeaderUpdateObserver(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onChanged(SyncState syncState) {
        SyncPanelViewHolder.updateState(holder, syncState);
    }
}
