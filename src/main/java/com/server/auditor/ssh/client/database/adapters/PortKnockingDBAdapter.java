/*
 * Converts port_knocking rows to PortKnockingDBModel objects and back through the shared adapter
 * base. It also lists the sequences that belong to one host, selected by the host_id column.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;

import java.util.List;

/**
 * Port knocking sequences of hosts. Table port_knocking.
 */
public class PortKnockingDBAdapter extends DbAdapterAbstract<PortKnockingDBModel> {

    public static final String TABLE = "port_knocking";

    public PortKnockingDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    /** The host's rows, not deleted, in the order they were stored. */
    public List<PortKnockingDBModel> getItemsByHostId(long hostId) {
        // Selection arguments are strings, so the numeric id goes through String.valueOf; for
        // example, host 42 becomes "42" bound to host_id = ?. The NOT_DELETED clause is joined
        // with AND, so both conditions must hold.
        return query("host_id = ? AND " + NOT_DELETED, new String[]{String.valueOf(hostId)});
    }

    @Override
    protected PortKnockingDBModel newModel() {
        return new PortKnockingDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, PortKnockingDBModel model) {
        model.setTitle(getString(cursor, "title"));
        model.setExpression(getString(cursor, "expression"));
        model.setHostId(getLong(cursor, "host_id"));
    }

    @Override
    protected void writeRow(PortKnockingDBModel model, ContentValues values) {
        values.put("title", model.getTitle());
        values.put("expression", model.getExpression());
        values.put("host_id", model.getHostId());
    }
}
