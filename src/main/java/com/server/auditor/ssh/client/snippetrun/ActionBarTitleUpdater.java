/*
 * Wraps an action bar and a title in a Runnable so the title update can be posted and run later.
 * run passes both to SnippetRunFragment.showRunningTitle.
 */
package com.server.auditor.ssh.client.snippetrun;

import androidx.appcompat.app.ActionBar;

/**
 * Shows "Running '<title>'" in the run screen's bar.
 */
final class ActionBarTitleUpdater implements Runnable {
    private final ActionBar actionBar;
    private final String title;

    ActionBarTitleUpdater(ActionBar actionBar, String title) {
        this.actionBar = actionBar;
        this.title = title;
    }

    @Override
    public void run() {
        SnippetRunFragment.showRunningTitle(actionBar, title);
    }
}
