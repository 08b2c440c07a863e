package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Stateless singleton; taps on the student plan's subtitle open the plan screen.
 */
public final class PremiumSubtitleListener implements View.OnClickListener {
    public static final PremiumSubtitleListener INSTANCE = new PremiumSubtitleListener();

    private PremiumSubtitleListener() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.onStudentSubtitleClick(view);
    }
}
