package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.CompletionDBModel;

/**
 * The terminal's completion words (table completion; local only, not synced).
 */
public class CompletionDBAdapter {

    public static final String TABLE = "completion";

    private final SQLiteOpenHelper helper;

    public CompletionDBAdapter(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    public CompletionDBModel getItemById(long id) {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new CompletionDBModel(id,
                    cursor.getString(cursor.getColumnIndexOrThrow("text")),
                    cursor.getInt(cursor.getColumnIndexOrThrow("use_counter")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("updated")));
        }
    }

    public int editItemById(long id, ContentValues values) {
        return helper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }
}
