/*
 * Maps tag rows to TagDBModel objects and back through the shared adapter base; title is the only
 * column this adapter reads or writes itself.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.TagDBModel;

/**
 * Tags. Table tag.
 */
public class TagDBAdapter extends DbAdapterAbstract<TagDBModel> {

    public static final String TABLE = "tag";

    public TagDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected TagDBModel newModel() {
        return new TagDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, TagDBModel model) {
        model.setTitle(getString(cursor, "title"));
    }

    @Override
    protected void writeRow(TagDBModel model, ContentValues values) {
        values.put("title", model.getTitle());
    }
}
