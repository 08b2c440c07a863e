/*
 * Maps host_group rows, whose parent_group_id forms a tree of groups, onto models through the
 * shared base adapter. getItemsListByGroupId lists one level of that tree, and
 * checkOnRepeatInNotDeletedItems tells whether a title is already taken by a sibling group. Both
 * ignore rows only marked deleted.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.GroupDBModel;

import java.util.List;

/**
 * Groups of hosts (a tree through parent_group_id). Table host_group.
 */
public class GroupDBAdapter extends DbAdapterAbstract<GroupDBModel> {

    public static final String TABLE = "host_group";

    public GroupDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected GroupDBModel newModel() {
        return new GroupDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, GroupDBModel model) {
        model.setTitle(getString(cursor, "title"));
        model.setParentGroupId(getLong(cursor, "parent_group_id"));
        model.setSshConfigId(getLong(cursor, "ssh_config_id"));
        model.setTelnetConfigId(getLong(cursor, "telnet_config_id"));
    }

    @Override
    protected void writeRow(GroupDBModel model, ContentValues values) {
        values.put("title", model.getTitle());
        values.put("parent_group_id", model.getParentGroupId());
        values.put("ssh_config_id", model.getSshConfigId());
        values.put("telnet_config_id", model.getTelnetConfigId());
    }

    /** The not-deleted groups directly under the given group (the root groups for null). */
    public List<GroupDBModel> getItemsListByGroupId(Long groupId) {
        // SQL "= NULL" never matches, so root groups need their own IS NULL clause rather than a
        // bound null argument.
        if (groupId == null) {
            return query("parent_group_id IS NULL AND " + NOT_DELETED, null);
        }
        return query("parent_group_id = ? AND " + NOT_DELETED, new String[]{String.valueOf(groupId)});
    }

    /** True when another not-deleted group with the same title has the same parent. */
    public boolean checkOnRepeatInNotDeletedItems(GroupDBModel model) {
        // A null title is compared as "", so it matches siblings titled with the empty string, not
        // siblings whose title is NULL.
        String title = model.getTitle() == null ? "" : model.getTitle();
        // Leaving out the model's own row lets an edited group keep its title without counting as
        // its own duplicate.
        String self = String.valueOf(model.getIdInDatabase());
        // Example: group 7 "Prod" under parent 5 exists; checking id 9 "Prod" with parent 5 counts
        // 1 and returns true, while checking group 7 itself counts 0 and returns false.
        if (model.getParentGroupId() == null) {
            return count("title = ? AND parent_group_id IS NULL AND _id != ? AND " + NOT_DELETED,
                    new String[]{title, self}) > 0;
        }
        return count("title = ? AND parent_group_id = ? AND _id != ? AND " + NOT_DELETED,
                new String[]{title, String.valueOf(model.getParentGroupId()), self}) > 0;
    }
}
