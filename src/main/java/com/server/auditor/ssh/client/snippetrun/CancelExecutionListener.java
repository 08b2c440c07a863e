package com.server.auditor.ssh.client.snippetrun;

import android.view.View;

/**
 * The run screen's Cancel button asks whether to stop the runs.
 */
final class CancelExecutionListener implements View.OnClickListener {
    private final SnippetRunFragment fragment;

    CancelExecutionListener(SnippetRunFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SnippetRunFragment.requestCancelConfirmation(fragment, v);
    }
}
