/*
 * Routes a dialog button press to the update screen's confirm handler, passing the dialog and the
 * pressed button's which value unchanged.
 */
package com.server.auditor.ssh.client.navigation;

import android.content.DialogInterface;

public final class UpdateInfoDialogClickListener implements DialogInterface.OnClickListener {
    private final UpdateInfoActivity activity;

    public UpdateInfoDialogClickListener(UpdateInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.onConfirmClicked(dialog, which);
    }
}
