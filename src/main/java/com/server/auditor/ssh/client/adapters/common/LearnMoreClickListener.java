/*
 * Stateless click listener used through its single INSTANCE; each click opens the plan-choice
 * screen with the learn-more source.
 */
package com.server.auditor.ssh.client.adapters.common;

import android.view.View;

public final class LearnMoreClickListener implements View.OnClickListener {

    public static final LearnMoreClickListener INSTANCE = new LearnMoreClickListener();

    private LearnMoreClickListener() {
    }

    @Override
    public final void onClick(View view) {
        SyncPanelViewHolder.onStudentLearnMoreClick(view);
    }
}
