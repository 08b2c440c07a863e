/*
 * A Runnable that makes the fragment refresh its list when it runs, so that refresh can be posted
 * to run later.
 */
package com.server.auditor.ssh.client.fragments.snippets;

public final class SnippetsRunnable implements Runnable {
    private final SnippetsListFragment fragment;

    public SnippetsRunnable(SnippetsListFragment snippetsFragment) {
        this.fragment = snippetsFragment;
    }

    @Override
    public final void run() {
        this.fragment.refreshList();
    }
}
