/*
 * Forwards each view holder action to the fragment's handleViewHolderAction unchanged, keeping
 * only the fragment given at construction.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import androidx.recyclerview.widget.RecyclerView;

public final class SnippetsViewHolderListener implements ViewHolderListener {
    private final SnippetsListFragment fragment;

    public SnippetsViewHolderListener(SnippetsListFragment snippetsFragment) {
        this.fragment = snippetsFragment;
    }

    @Override
    public final void onViewHolderAction(RecyclerView.ViewHolder viewHolder) {
        this.fragment.handleViewHolderAction(viewHolder);
    }
}
