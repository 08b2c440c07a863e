/*
 * Routes a view click to the update screen's install handler, passing the clicked view through.
 */
package com.server.auditor.ssh.client.navigation;

import android.view.View;

public final class UpdateInfoClickListener implements View.OnClickListener {
    private final UpdateInfoActivity activity;

    public UpdateInfoClickListener(UpdateInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.onInstallClick(v);
    }
}
