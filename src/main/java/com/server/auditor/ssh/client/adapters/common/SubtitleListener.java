package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Stateless singleton; taps on the personal trial's subtitle open the plan screen.
 */
public final class SubtitleListener implements View.OnClickListener {
    public static final SubtitleListener INSTANCE = new SubtitleListener();

    private SubtitleListener() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.onTrialSubtitleClick(view);
    }
}
