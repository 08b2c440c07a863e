/*
 * Maps tag_host rows, each pairing a tag_id with a host_id, to TagHostDBModel objects and back
 * through the shared adapter base. readRow and writeRow handle exactly these two id columns.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.TagHostDBModel;

/**
 * Links of tags to hosts. Table tag_host.
 */
public class TagHostDBAdapter extends DbAdapterAbstract<TagHostDBModel> {

    public static final String TABLE = "tag_host";

    public TagHostDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected TagHostDBModel newModel() {
        return new TagHostDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, TagHostDBModel model) {
        model.setTagId(getLong(cursor, "tag_id"));
        model.setHostId(getLong(cursor, "host_id"));
    }

    @Override
    protected void writeRow(TagHostDBModel model, ContentValues values) {
        values.put("tag_id", model.getTagId());
        values.put("host_id", model.getHostId());
    }
}
