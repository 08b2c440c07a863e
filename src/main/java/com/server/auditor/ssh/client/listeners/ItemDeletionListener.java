package com.server.auditor.ssh.client.listeners;

/** A tap on one list item, or a set of checked items to act on. */
public interface ItemDeletionListener {
    void onItemClick(long databaseId);

    void onItemsChecked(long[] ids, boolean isActionModeItem);
}
