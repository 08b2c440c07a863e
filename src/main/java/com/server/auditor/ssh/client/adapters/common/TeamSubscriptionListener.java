package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Taps on a team trial's subscription area open the account page.
 */
public final class TeamSubscriptionListener implements View.OnClickListener {
    private final SyncPanelViewHolder holder;

    public TeamSubscriptionListener(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        holder.onTrialClick(view);
    }
}
