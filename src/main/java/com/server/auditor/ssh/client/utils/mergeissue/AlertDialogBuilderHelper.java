package com.server.auditor.ssh.client.utils.mergeissue;

import android.app.AlertDialog;

import com.server.auditor.ssh.client.R;

/**
 * Fills the app's shared dialogs into a builder the caller finishes with its own buttons.
 */
public final class AlertDialogBuilderHelper {
    private final AlertDialog.Builder builder;

    public AlertDialogBuilderHelper(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /**
     * The "log out?" question.
     */
    public AlertDialog.Builder prepareLogoutDialog() {
        return builder.setTitle(R.string.logout_dialog_title).setMessage(R.string.logout_dialog_message);
    }
}
