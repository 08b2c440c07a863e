/*
 * Click listener for the main area of an item row that forwards the tap with its stored
 * ContextualMenuListener to ItemViewHolder.handleTap rather than handleClick, keeping taps apart
 * from check clicks.
 */
package com.server.auditor.ssh.client.viewholders;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener;

public final class ItemTapListener implements View.OnClickListener {

    private final ContextualMenuListener callback;
    private final ItemViewHolder holder;

    public ItemTapListener(ItemViewHolder holder, ContextualMenuListener contextualMenuListener) {
        this.holder = holder;
        this.callback = contextualMenuListener;
    }

    @Override
    public final void onClick(View v) {
        this.holder.handleTap(callback, v);
    }
}
