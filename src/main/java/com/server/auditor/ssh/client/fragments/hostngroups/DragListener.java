/*
 * Drag listener that forwards every drag event to GroupsFragment.handleDrag, together with the
 * position, shared-hidden flag and item list captured at construction. It returns that result as
 * whether the event was handled.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.view.DragEvent;
import android.view.View;

import java.util.List;

public final class DragListener implements View.OnDragListener {
    private final GroupsFragment presenter;
    private final int position;
    private final boolean sharedHidden;
    private final List items;

    @Override
    public final boolean onDrag(View v, DragEvent event) {
        return this.presenter.handleDrag(this.position, this.sharedHidden, this.items, v, event);
    }

    public DragListener(GroupsFragment presenter, int position, boolean sharedHidden, List items) {
        this.presenter = presenter;
        this.position = position;
        this.sharedHidden = sharedHidden;
        this.items = items;
    }
}
