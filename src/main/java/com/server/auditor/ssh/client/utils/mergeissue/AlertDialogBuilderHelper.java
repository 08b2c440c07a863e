package com.server.auditor.ssh.client.utils.mergeissue;

import android.app.AlertDialog;
import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * Fills an AlertDialog.Builder with the text of one of the app's standard dialogs.
 */
public class AlertDialogBuilderHelper {
    private final AlertDialog.Builder builder;

    public AlertDialogBuilderHelper(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    /**
     * The dialog telling that the account is blocked.
     */
    public AlertDialog.Builder prepare() {
        return builder.setTitle(R.string.account_blocked_title).setMessage(R.string.account_blocked_message);
    }

    /**
     * The "log out?" question.
     */
    public AlertDialog.Builder prepareLogoutDialog() {
        return builder.setTitle(R.string.logout_dialog_title).setMessage(R.string.logout_dialog_message);
    }

    /**
     * A dialog that shows the given view as its content.
     */
    public AlertDialog.Builder withView(android.view.View view) {
        return builder.setView(view);
    }
}
