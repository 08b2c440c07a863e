/*
 * Holds at most one indeterminate, non-cancellable progress dialog. show builds it from the stored
 * title and message, and dismiss closes and drops it.
 */
package com.server.auditor.ssh.client.utils.mergeissue;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a fixed title and message, shown and hidden by its owner.
 */
public class ProgressDialogHelper {
    private final String title;
    private final String message;
    private ProgressDialog dialog;

    public ProgressDialogHelper(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public ProgressDialogHelper(String message) {
        this(null, message);
    }

    public void show(Context context) {
        // A null context or a dialog already showing makes show do nothing, so repeated calls
        // don't stack dialogs.
        if (context == null || isShowing()) {
            return;
        }
        dialog = new ProgressDialog(context);
        // The one-argument constructor passes a null title, so no title is set.
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The reference is cleared even when the dialog is not showing, so the next show builds a
        // fresh dialog for the given context.
        dialog = null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }
}
