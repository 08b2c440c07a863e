/*
 * Maps pf_rule rows to RuleDBModel objects and back through the shared adapter base. readRow and
 * writeRow cover the same seven columns in the same order, so a column added to one must be added
 * to the other.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

/**
 * Port forwarding rules. Table pf_rule.
 */
public class RuleDBAdapter extends DbAdapterAbstract<RuleDBModel> {

    public static final String TABLE = "pf_rule";

    public RuleDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected RuleDBModel newModel() {
        return new RuleDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, RuleDBModel model) {
        model.setType(getString(cursor, "type"));
        model.setBoundAddress(getString(cursor, "bound_address"));
        // Ports are read with getInteger into the model's boxed Integer fields, and writeRow
        // passes those boxed values back to ContentValues.put unchanged.
        model.setLocalPort(getInteger(cursor, "local_port"));
        model.setRemotePort(getInteger(cursor, "remote_port"));
        model.setHost(getString(cursor, "host"));
        model.setHostId(getLong(cursor, "host_id"));
        model.setLabel(getString(cursor, "label"));
    }

    @Override
    protected void writeRow(RuleDBModel model, ContentValues values) {
        values.put("type", model.getType());
        values.put("bound_address", model.getBoundAddress());
        values.put("local_port", model.getLocalPort());
        values.put("remote_port", model.getRemotePort());
        values.put("host", model.getHost());
        values.put("host_id", model.getHostId());
        values.put("label", model.getLabel());
    }
}
