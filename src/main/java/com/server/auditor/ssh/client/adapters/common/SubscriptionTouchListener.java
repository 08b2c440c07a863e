package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Stateless singleton; taps on the personal trial's subscription area open the plan screen.
 */
public final class SubscriptionTouchListener implements View.OnClickListener {
    public static final SubscriptionTouchListener INSTANCE = new SubscriptionTouchListener();

    private SubscriptionTouchListener() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.onSubscriptionTouchClick(view);
    }
}
