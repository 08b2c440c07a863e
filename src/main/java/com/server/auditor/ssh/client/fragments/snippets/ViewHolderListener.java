package com.server.auditor.ssh.client.fragments.snippets;

import androidx.recyclerview.widget.RecyclerView;

/**
 * An action asked for on a list row (a snippet's Run button).
 */
public interface ViewHolderListener {
    void onViewHolderAction(RecyclerView.ViewHolder viewHolder);
}
