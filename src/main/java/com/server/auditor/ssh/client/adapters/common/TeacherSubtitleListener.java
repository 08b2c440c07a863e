package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Stateless singleton; taps on the teacher plan's subtitle open the plan screen.
 */
public final class TeacherSubtitleListener implements View.OnClickListener {
    public static final TeacherSubtitleListener INSTANCE = new TeacherSubtitleListener();

    private TeacherSubtitleListener() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.onTeacherSubtitleClick(view);
    }
}
