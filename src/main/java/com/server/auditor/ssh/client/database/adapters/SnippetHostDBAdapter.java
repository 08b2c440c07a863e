/*
 * Maps snippet_host rows, each pairing a snippet_id with a host_id, to SnippetHostDBModel objects
 * and back through the shared adapter base. Both ids are read with getLong and written with
 * ContentValues.put as the model holds them.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;

/**
 * Links of snippets to hosts. Table snippet_host.
 */
public class SnippetHostDBAdapter extends DbAdapterAbstract<SnippetHostDBModel> {

    public static final String TABLE = "snippet_host";

    public SnippetHostDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected SnippetHostDBModel newModel() {
        return new SnippetHostDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, SnippetHostDBModel model) {
        model.setSnippetId(getLong(cursor, "snippet_id"));
        model.setHostId(getLong(cursor, "host_id"));
    }

    @Override
    protected void writeRow(SnippetHostDBModel model, ContentValues values) {
        values.put("snippet_id", model.getSnippetId());
        values.put("host_id", model.getHostId());
    }
}
