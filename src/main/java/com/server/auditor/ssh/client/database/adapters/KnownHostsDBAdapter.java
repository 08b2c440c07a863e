/*
 * Reads and writes known_host rows as KnownHostsDBModel objects through the shared adapter base.
 * It also adds one lookup that finds stored entries matching both a host name and a public key.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

import java.util.List;

/**
 * Known host keys. Table known_host.
 */
public class KnownHostsDBAdapter extends DbAdapterAbstract<KnownHostsDBModel> {

    public static final String TABLE = "known_host";

    public KnownHostsDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    /** The rows, not deleted, that keep this key for this host name. */
    public List<KnownHostsDBModel> getItems(String hostname, String publicKey) {
        // Both values are bound, in that order, to the two ? placeholders, and NOT_DELETED is
        // appended with AND so rows that fail it are excluded. A row matches only when hostname
        // and public_key are both equal to the given strings.
        return query("hostname = ? AND public_key = ? AND " + NOT_DELETED, new String[]{hostname, publicKey});
    }

    @Override
    protected KnownHostsDBModel newModel() {
        return new KnownHostsDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, KnownHostsDBModel model) {
        model.setHostname(getString(cursor, "hostname"));
        model.setPublicKey(getString(cursor, "public_key"));
        model.setMarker(getString(cursor, "marker"));
        model.setComment(getString(cursor, "comment"));
    }

    @Override
    protected void writeRow(KnownHostsDBModel model, ContentValues values) {
        values.put("hostname", model.getHostname());
        values.put("public_key", model.getPublicKey());
        values.put("marker", model.getMarker());
        values.put("comment", model.getComment());
    }
}
