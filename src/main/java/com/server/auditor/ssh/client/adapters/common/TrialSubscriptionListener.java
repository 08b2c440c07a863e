package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Stateless singleton; taps on the trial subscription area open the plan screen.
 */
public final class TrialSubscriptionListener implements View.OnClickListener {
    public static final TrialSubscriptionListener INSTANCE = new TrialSubscriptionListener();

    private TrialSubscriptionListener() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.onTrialSubscriptionClick(view);
    }
}
