package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Taps on a team trial's subtitle open the account page.
 */
public final class TeamSubtitleListener implements View.OnClickListener {
    private final SyncPanelViewHolder holder;

    public TeamSubtitleListener(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        holder.onTrialClick(view);
    }
}
