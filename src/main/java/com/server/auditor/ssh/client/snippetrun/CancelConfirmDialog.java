package com.server.auditor.ssh.client.snippetrun;

import android.app.AlertDialog;
import android.content.Context;

import com.server.auditor.ssh.client.R;

/**
 * Asks what to do with snippet runs still going: close the screen and let them finish (item 0) or
 * stop them (item 1).
 */
final class CancelConfirmDialog {
    private final Context context;
    private final CancelDialogListener listener;

    CancelConfirmDialog(Context context, CancelDialogListener listener) {
        this.context = context;
        this.listener = listener;
    }

    void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.snippet_cancel_title)
                .setItems(new CharSequence[]{
                        context.getString(R.string.snippet_run_in_background),
                        context.getString(R.string.snippet_cancel_runs)}, listener)
                .show();
    }
}
