/*
 * Maps proxy rows to ProxyDBModel objects and back through the shared adapter base. readRow and
 * writeRow handle the same four columns: type, host, port and identity_id.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.ProxyDBModel;

/**
 * Proxies of SSH configs. Table proxy.
 */
public class ProxyDBAdapter extends DbAdapterAbstract<ProxyDBModel> {

    public static final String TABLE = "proxy";

    public ProxyDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected ProxyDBModel newModel() {
        return new ProxyDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, ProxyDBModel model) {
        model.setType(getString(cursor, "type"));
        model.setHost(getString(cursor, "host"));
        // The port is read straight from the cursor as a primitive int because the model field is
        // an int, unlike the helper-based reads used for the other columns. getColumnIndexOrThrow
        // raises IllegalArgumentException if the column is missing.
        model.setPort(cursor.getInt(cursor.getColumnIndexOrThrow("port")));
        model.setIdentityId(getLong(cursor, "identity_id"));
    }

    @Override
    protected void writeRow(ProxyDBModel model, ContentValues values) {
        values.put("type", model.getType());
        values.put("host", model.getHost());
        values.put("port", model.getPort());
        values.put("identity_id", model.getIdentityId());
    }
}
