package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Stateless singleton; taps on the personal trial's learn-more link open the plan screen.
 */
public final class LearnMoreListener implements View.OnClickListener {
    public static final LearnMoreListener INSTANCE = new LearnMoreListener();

    private LearnMoreListener() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.onTrialLearnMoreClick(view);
    }
}
