package com.server.auditor.ssh.client.snippetrun;

/**
 * After the selection mode ended, the target picker is dismissed.
 */
final class ActionModeExitRunnable implements Runnable {
    private final SnippetTargetSelectFragment fragment;

    ActionModeExitRunnable(SnippetTargetSelectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.dismissSelection();
    }
}
