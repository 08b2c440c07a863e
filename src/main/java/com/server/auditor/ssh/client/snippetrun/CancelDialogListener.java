package com.server.auditor.ssh.client.snippetrun;

import android.content.DialogInterface;
import android.view.View;

/**
 * The answer of the cancel dialog (0 close and leave the runs going, 1 cancel them) goes to the
 * run screen.
 */
final class CancelDialogListener implements DialogInterface.OnClickListener {
    private final SnippetRunFragment fragment;
    private final View view;

    CancelDialogListener(SnippetRunFragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onCancelDialogResult(view, which);
    }
}
