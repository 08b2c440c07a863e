/*
 * Adapts the snippets fragment to ActionListener, so each onAction call makes the fragment reload
 * its data.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import com.server.auditor.ssh.client.utils.actions.callbacks.ActionListener;

public final class SnippetsActionCallback implements ActionListener {
    private final SnippetsListFragment fragment;

    public SnippetsActionCallback(SnippetsListFragment snippetsListFragment) {
        this.fragment = snippetsListFragment;
    }

    @Override
    public final void onAction() {
        this.fragment.reloadData();
    }
}
