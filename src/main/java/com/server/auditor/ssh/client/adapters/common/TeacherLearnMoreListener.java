package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

/**
 * Stateless singleton; taps on the teacher plan's learn-more link open the plan screen.
 */
public final class TeacherLearnMoreListener implements View.OnClickListener {
    public static final TeacherLearnMoreListener INSTANCE = new TeacherLearnMoreListener();

    private TeacherLearnMoreListener() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.onTeacherLearnMoreClick(view);
    }
}
