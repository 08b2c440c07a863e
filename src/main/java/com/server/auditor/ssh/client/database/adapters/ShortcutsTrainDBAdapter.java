/*
 * Stores key-bar shortcuts as rows whose keys column holds a Gson-encoded string array and whose
 * sort_order is a double. Besides the shared read and write hooks, it inserts through putItem and
 * reports the lowest order among rows passing NOT_DELETED.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.server.auditor.ssh.client.database.models.ShortcutsTrainDBModel;

/**
 * Keyboard shortcuts of the terminal's key bar. Table shortcuts_train; keys are stored as a JSON
 * array.
 */
public class ShortcutsTrainDBAdapter extends DbAdapterAbstract<ShortcutsTrainDBModel> {

    public static final String TABLE = "shortcuts_train";

    private final Gson gson = new Gson();

    public ShortcutsTrainDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    /** The smallest order of the stored shortcuts, 0 when there are none. */
    public double getMinOrder() {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"MIN(sort_order)"},
                NOT_DELETED, null, null, null, null)) {
            // MIN over no matching rows still yields one row holding NULL, so the isNull check is
            // what turns an empty table into 0. A non-empty result, such as orders 1.5 and 3.0,
            // returns 1.5. The try-with-resources block closes the cursor on every path.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getDouble(0) : 0;
        }
    }

    public long add(ShortcutsTrainDBModel model) {
        return putItem(model);
    }

    @Override
    protected ShortcutsTrainDBModel newModel() {
        return new ShortcutsTrainDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, ShortcutsTrainDBModel model) {
        model.setKeys(gson.fromJson(getString(cursor, "keys"), String[].class));
        model.setOrder(cursor.getDouble(cursor.getColumnIndexOrThrow("sort_order")));
    }

    @Override
    protected void writeRow(ShortcutsTrainDBModel model, ContentValues values) {
        values.put("keys", gson.toJson(model.getKeys()));
        values.put("sort_order", model.getOrder());
    }
}
