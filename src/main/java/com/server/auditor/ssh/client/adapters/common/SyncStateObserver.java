/*
 * Casts each emitted value to Boolean and hands it to the holder's setSyncInProgress, which
 * redraws both sync-status lines.
 */
package com.server.auditor.ssh.client.adapters.common;

import androidx.lifecycle.Observer;

public final class SyncStateObserver implements Observer {

    private final SyncPanelViewHolder holder;

    public SyncStateObserver(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onChanged(Object value) {
        this.holder.setSyncInProgress((Boolean) value);
    }
}
