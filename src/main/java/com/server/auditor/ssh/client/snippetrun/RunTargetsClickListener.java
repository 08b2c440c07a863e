package com.server.auditor.ssh.client.snippetrun;

import android.view.View;

/**
 * The "Run on N targets" button.
 */
final class RunTargetsClickListener implements View.OnClickListener {
    private final SnippetTargetSelectFragment fragment;

    RunTargetsClickListener(SnippetTargetSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onRunClicked(v);
    }
}
