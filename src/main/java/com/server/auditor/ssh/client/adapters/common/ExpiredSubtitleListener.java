package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Taps on the "subscription expired" subtitle open the account page, where it is renewed.
 */
public final class ExpiredSubtitleListener implements View.OnClickListener {
    private final SyncPanelViewHolder holder;

    public ExpiredSubtitleListener(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        holder.onAccountClick(view);
    }
}
