/*
 * Reads and updates rows of the completion table straight through the helper, without the shared
 * base adapter, so these rows have no sync columns or status. findByPrefix turns the typed prefix
 * into a LIKE pattern that matches it literally and returns at most limit matches, most used first
 * and then most recently updated first.
 */
package com.server.auditor.ssh.client.database.adapters;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * Returns null when no row has the id; the columns are read by name, so a missing column
     * throws.
     */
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

    /**
     * Writes whatever columns the caller put in values and returns how many rows changed, 0 when
     * the id has no row.
     */
    public int editItemById(long id, ContentValues values) {
        return helper.getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    /** The words that start with the prefix (and are longer), most used first. */
    public List<CompletionDBModel> findByPrefix(String prefix, int limit) {
        List<CompletionDBModel> items = new ArrayList<>();
        // Backslash is escaped first so the backslashes added before % and _ are not doubled
        // again; for example "a_b" becomes "a\_b%", which matches "a_bc" but not "axbc". A null
        // prefix throws here.
        String pattern = prefix.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        // The text != ? clause drops the exact prefix itself, so only longer words come back; the
        // limit is passed as the LIMIT clause.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "text LIKE ? ESCAPE '\\' AND text != ?",
                new String[]{pattern, prefix}, null, null, "use_counter DESC, updated DESC", String.valueOf(limit))) {
            while (cursor.moveToNext()) {
                items.add(new CompletionDBModel(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("text")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("use_counter")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("updated"))));
            }
        }
        return items;
    }
}
