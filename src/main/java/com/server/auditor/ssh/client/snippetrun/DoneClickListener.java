package com.server.auditor.ssh.client.snippetrun;

import android.view.View;

/**
 * The run screen's Done button closes it.
 */
final class DoneClickListener implements View.OnClickListener {
    private final SnippetRunFragment fragment;

    DoneClickListener(SnippetRunFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        SnippetRunFragment.requestClose(fragment, v);
    }
}
