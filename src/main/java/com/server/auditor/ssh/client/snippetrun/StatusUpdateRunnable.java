package com.server.auditor.ssh.client.snippetrun;

/**
 * One poll of the runs' results.
 */
final class StatusUpdateRunnable implements Runnable {
    private final SnippetRunFragment fragment;

    StatusUpdateRunnable(SnippetRunFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.checkProgress();
    }
}
