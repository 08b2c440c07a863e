/*
 * Adapts a holder's flip animation to the HostItemHolder callback: onFlip forwards its direction
 * and duration to ItemViewHolder.animateFlip with the two views captured at construction.
 */
package com.server.auditor.ssh.client.viewholders;

import android.view.View;

import com.server.auditor.ssh.client.fragments.hostngroups.HostItemHolder;

public final class FlipAnimationCallback implements HostItemHolder {

    private final View fromView;
    private final View toView;

    private final ItemViewHolder holder;

    public FlipAnimationCallback(ItemViewHolder holder, View fromView, View toView) {
        this.fromView = fromView;
        this.toView = toView;
        this.holder = holder;
    }

    @Override
    public final void onFlip(boolean isFromStartToEnd, long duration) {
        this.holder.animateFlip(fromView, toView, isFromStartToEnd, duration);
    }
}
