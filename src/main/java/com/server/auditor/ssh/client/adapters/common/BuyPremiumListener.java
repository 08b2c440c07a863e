package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Taps on "Buy Premium" buy the yearly plan once billing is ready.
 */
public final class BuyPremiumListener implements View.OnClickListener {
    private final SyncPanelViewHolder holder;

    public BuyPremiumListener(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        holder.onBuyPremiumClick(view);
    }
}
