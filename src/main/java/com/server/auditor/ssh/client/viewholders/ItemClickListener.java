/*
 * Click listener for the check area of an item row: it passes the click and the
 * ContextualMenuListener it was built with to ItemViewHolder.handleClick, which checks the
 * position and calls back.
 */
package com.server.auditor.ssh.client.viewholders;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostngroups.ContextualMenuListener;

public final class ItemClickListener implements View.OnClickListener {

    private final ContextualMenuListener callback;
    private final ItemViewHolder holder;

    public ItemClickListener(ItemViewHolder holder, ContextualMenuListener contextualMenuListener) {
        this.holder = holder;
        this.callback = contextualMenuListener;
    }

    @Override
    public final void onClick(View v) {
        this.holder.handleClick(callback, v);
    }
}
