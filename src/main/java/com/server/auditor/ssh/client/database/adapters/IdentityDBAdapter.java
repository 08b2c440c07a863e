/*
 * Maps identity rows to IdentityDBModel objects and back for the shared adapter base. newModel
 * supplies an empty model, readRow fills it column by column from a cursor, and writeRow puts the
 * same five columns into ContentValues for an insert or update.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.IdentityDBModel;

/**
 * Identities (username, password, key). Table identity.
 */
public class IdentityDBAdapter extends DbAdapterAbstract<IdentityDBModel> {

    public static final String TABLE = "identity";

    public IdentityDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected IdentityDBModel newModel() {
        return new IdentityDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, IdentityDBModel model) {
        model.setTitle(getString(cursor, "title"));
        model.setUsername(getString(cursor, "username"));
        model.setPassword(getString(cursor, "password"));
        model.setSshKeyId(getLong(cursor, "ssh_key_id"));
        // writeRow stores is_visible as 1 or 0. Boolean.TRUE.equals turns a null result from
        // getBoolean into false, so the model's primitive flag is never unboxed from null.
        model.setVisible(Boolean.TRUE.equals(getBoolean(cursor, "is_visible")));
    }

    @Override
    protected void writeRow(IdentityDBModel model, ContentValues values) {
        values.put("title", model.getTitle());
        values.put("username", model.getUsername());
        values.put("password", model.getPassword());
        values.put("ssh_key_id", model.getSshKeyId());
        values.put("is_visible", model.isVisible() ? 1 : 0);
    }
}
