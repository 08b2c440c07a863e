/*
 * Long-click listener for an item row that hands the event and its stored ContextualMenuListener
 * to ItemViewHolder.handleLongClick and returns that method's result, so the holder decides
 * whether the press is consumed.
 */
package com.server.auditor.ssh.client.viewholders;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener;

public final class ItemLongClickListener implements View.OnLongClickListener {

    private final ItemViewHolder holder;
    private final ContextualMenuListener callback;


    public ItemLongClickListener(ItemViewHolder holder, ContextualMenuListener contextualMenuListener) {
        this.holder = holder;
        this.callback = contextualMenuListener;
    }

    @Override
    public final boolean onLongClick(View v) {
        return this.holder.handleLongClick(callback, v);
    }
}
