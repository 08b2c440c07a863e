/*
 * Turns list clicks and checked ids into GroupDBModel objects, each loaded by local id, and hands
 * them to subclass hooks. A single click goes to onGroupSelected. A checked batch goes to
 * onGroupsSelected, along with the parent id of the first group loaded.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.app.AppPreferences2;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.listeners.ItemDeletionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents an interface to handle group selection. Converts selected database identifiers into {@link GroupDBModel}s.
 */
public abstract class GroupSelectionHandler implements ItemDeletionListener {
    @Override
    public void onItemClick(long databaseId) {
        GroupDBModel group = App.getInstance().getGroupDBAdapter().getItemByLocalId(databaseId);
        onGroupSelected(group);
    }

    public abstract void onGroupSelected(GroupDBModel group);

    public abstract void onGroupsSelected(List<GroupDBModel> groups, Long parentGroupId, boolean isSameItem);

    @Override
    public void onItemsChecked(long[] ids, boolean isSameItem) {
        Long parentGroupId = null;
        List<GroupDBModel> groups = new ArrayList<>();
        for (long id : ids) {
            // Ids of zero or below are skipped without any lookup.
            if (id > 0) {
                GroupDBModel group = App.getInstance().getGroupDBAdapter().getItemByLocalId(
                        id
                );
                // A shared group is left out of the batch unless sharing is allowed, but its
                // parent id can still become the batch's parent id.
                if (!group.isShared() || AppPreferences2.getInstance().isSharingAllowed()) {
                    groups.add(group);
                }
                if (parentGroupId == null) {
                    parentGroupId = group.getParentGroupId();
                }
            }
        }
        // An empty result, for example when every id is non-positive, triggers no callback at all.
        if (groups.size() > 0) {
            onGroupsSelected(groups, parentGroupId, isSameItem);
        }
    }

}
