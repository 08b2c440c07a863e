package com.server.auditor.ssh.client.navigation;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row whose views its adapter looks up and binds itself.
 */
public final class PromoPanelViewHolder extends RecyclerView.ViewHolder {

    public PromoPanelViewHolder(View itemView) {
        super(itemView);
    }
}
