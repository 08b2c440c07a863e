package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Taps on the promo header (no account yet) open the sign-in screen.
 */
public final class PromoClickListener implements View.OnClickListener {
    private final SyncPanelViewHolder holder;

    public PromoClickListener(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.launchLogin(holder, view);
    }
}
