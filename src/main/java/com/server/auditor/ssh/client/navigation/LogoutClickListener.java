/*
 * Forwards every click it receives to the activity's onLogoutClick with the clicked view, so the
 * activity holds the logout logic.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

public final class LogoutClickListener implements View.OnClickListener {

    private final UpdateInfoActivity activity;

    public LogoutClickListener(UpdateInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onLogoutClick(v);
    }
}
