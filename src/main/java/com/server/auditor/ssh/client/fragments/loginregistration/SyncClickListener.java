/*
 * Forwards clicks on the view it is attached to to the activity's toggleSwitch, which flips the
 * sync switch.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

import android.view.View;

public final class SyncClickListener implements View.OnClickListener {

    private final SyncActivity syncActivity;

    public SyncClickListener(SyncActivity syncActivity) {
        this.syncActivity = syncActivity;
    }

    @Override
    public final void onClick(View view) {
        syncActivity.toggleSwitch(view);
    }

}
