/*
 * Maps ssh_key rows to SshKeyDBModel objects and back through the shared adapter base. The label,
 * passphrase, private key and public key are all read with getString and written as the model's
 * strings.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * SSH keys. Table ssh_key.
 */
public class SshKeyDBAdapter extends DbAdapterAbstract<SshKeyDBModel> {

    public static final String TABLE = "ssh_key";

    public SshKeyDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected SshKeyDBModel newModel() {
        return new SshKeyDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, SshKeyDBModel model) {
        model.setLabel(getString(cursor, "label"));
        model.setPassphrase(getString(cursor, "passphrase"));
        model.setPrivateKey(getString(cursor, "private_key"));
        model.setPublicKey(getString(cursor, "public_key"));
    }

    @Override
    protected void writeRow(SshKeyDBModel model, ContentValues values) {
        // readRow and writeRow list the same four column names. Keep them identical in both, since
        // a mismatch would leave a field unset on load or a column unwritten on save.
        values.put("label", model.getLabel());
        values.put("passphrase", model.getPassphrase());
        values.put("private_key", model.getPrivateKey());
        values.put("public_key", model.getPublicKey());
    }
}
