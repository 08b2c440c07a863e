package com.server.auditor.ssh.client.fragments.hostngroups;

import android.graphics.Point;

/**
 * What a list row reports: a tap, a tap on its check mark, and a long press (with the touch point
 * when the row knows it).
 */
public interface ContextualMenuListener {
    void onItemClick(int position, HostItemHolder holder);

    void onItemCheckClick(int position, HostItemHolder holder);

    boolean onItemLongClick(int position, HostItemHolder holder);

    boolean onItemContextMenu(int position, Point point, HostItemHolder holder);

    /** A long press at a point opens the item's context menu; without one it is a plain long click. */
    default boolean onItemLongClick(int position, Point point, HostItemHolder holder) {
        return point != null ? onItemContextMenu(position, point, holder) : onItemLongClick(position, holder);
    }
}
