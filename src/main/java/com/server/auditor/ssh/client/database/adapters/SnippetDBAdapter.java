/*
 * Maps snippet rows to SnippetDBModel objects and back through the shared adapter base, covering
 * the title, the expression and the close_after_run flag.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SnippetDBModel;

/**
 * Snippets. Table snippet.
 */
public class SnippetDBAdapter extends DbAdapterAbstract<SnippetDBModel> {

    public static final String TABLE = "snippet";

    public SnippetDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected SnippetDBModel newModel() {
        return new SnippetDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, SnippetDBModel model) {
        model.setTitle(getString(cursor, "title"));
        model.setExpression(getString(cursor, "expression"));
        model.setCloseAfterRunDefault(getBoolean(cursor, "close_after_run"));
    }

    @Override
    protected void writeRow(SnippetDBModel model, ContentValues values) {
        values.put("title", model.getTitle());
        values.put("expression", model.getExpression());
        // The flag is written with the base helper putBoolean. readRow reads it back with
        // getBoolean and hands the result to the model as is, with no null-to-false mapping like
        // the one the identity adapter applies.
        putBoolean(values, "close_after_run", model.getCloseAfterRunDefault());
    }
}
