package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Taps on a team trial's learn-more link open the account page.
 */
public final class TeamLearnMoreListener implements View.OnClickListener {
    private final SyncPanelViewHolder holder;

    public TeamLearnMoreListener(SyncPanelViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        holder.onTrialClick(view);
    }
}
