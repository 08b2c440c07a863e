/*
 * Maps telnet_config rows to TelnetRemoteConfigDBModel objects and back through the shared adapter
 * base. Its six columns mirror the display, port and identity settings of the SSH config adapter,
 * with a cursor_blink flag in place of the SSH-specific ones.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

/**
 * Telnet settings of hosts and groups. Table telnet_config.
 */
public class TelnetConfigDBAdapter extends DbAdapterAbstract<TelnetRemoteConfigDBModel> {

    public static final String TABLE = "telnet_config";

    public TelnetConfigDBAdapter(SQLiteOpenHelper helper) {
        super(helper, TABLE);
    }

    @Override
    protected TelnetRemoteConfigDBModel newModel() {
        return new TelnetRemoteConfigDBModel();
    }

    @Override
    protected void readRow(Cursor cursor, TelnetRemoteConfigDBModel model) {
        model.setColorScheme(getString(cursor, "color_scheme"));
        model.setCharset(getString(cursor, "charset"));
        model.setPort(getInteger(cursor, "port"));
        model.setFontSize(getInteger(cursor, "font_size"));
        model.setIsCursorBlink(getBoolean(cursor, "cursor_blink"));
        model.setIdentityId(getLong(cursor, "identity_id"));
    }

    @Override
    protected void writeRow(TelnetRemoteConfigDBModel model, ContentValues values) {
        values.put("color_scheme", model.getColorScheme());
        values.put("charset", model.getCharset());
        values.put("port", model.getPort());
        values.put("font_size", model.getFontSize());
        // cursor_blink is read through getBoolean and written through putBoolean, so both
        // directions use the base helpers' boolean encoding. Note that the model's accessor pair
        // is setIsCursorBlink and isIsCursorBlink.
        putBoolean(values, "cursor_blink", model.isIsCursorBlink());
        values.put("identity_id", model.getIdentityId());
    }
}
