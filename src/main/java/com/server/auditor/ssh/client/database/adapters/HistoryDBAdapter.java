/*
 * Records each connection as one row of the history table, with plain columns for host, alias,
 * type and time and the SSH, Telnet and local settings stored as blobs written with Java object
 * serialization. putItem inserts a row and getItemsByHostId reads a saved host's rows back into
 * UsedHost objects, newest first; removeItemById deletes one. The rows have no sync columns and
 * are only inserted or deleted here, never updated. toBytes and fromBytes are the two halves of
 * the blob format, so the property classes must stay serialization-compatible for old rows to be
 * readable.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The connection history (table history; local only, not synced): one row per connection made,
 * with the settings it was made with.
 */
public class HistoryDBAdapter {

    public static final String TABLE = "history";

    private final SQLiteOpenHelper helper;

    public HistoryDBAdapter(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Stores the connection; returns its row id, which is also set on it. */
    public long putItem(UsedHost usedHost) {
        ContentValues values = new ContentValues();
        values.put("host_id", usedHost.getHostId());
        values.put("connection_id", usedHost.getId());
        values.put("alias", usedHost.getAlias());
        values.put("host", usedHost.getHost());
        // The type is stored by enum constant name and read back with valueOf, so renaming a
        // constant makes existing rows throw on read.
        values.put("type", usedHost.getType() == null ? null : usedHost.getType().name());
        values.put("connected_at", usedHost.getConnectedAt());
        values.put("ssh_properties", toBytes(usedHost.getSshProperties()));
        values.put("telnet_properties", toBytes(usedHost.getTelnetProperties()));
        values.put("local_properties", toBytes(usedHost.getLocalProperties()));
        // SQLiteDatabase.insert returns -1 when the insert fails, and that value is still set on
        // usedHost and returned.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        usedHost.setHistoryId(id);
        return id;
    }

    /** The past connections of a saved host, newest first. */
    public List<UsedHost> getItemsByHostId(long hostId) {
        List<UsedHost> items = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, null, "host_id = ?",
                new String[]{String.valueOf(hostId)}, null, null, "connected_at DESC, _id DESC")) {
            while (cursor.moveToNext()) {
                String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                items.add(new UsedHost(cursor.getLong(cursor.getColumnIndexOrThrow("_id")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("connected_at")),
                        cursor.getLong(cursor.getColumnIndexOrThrow("connection_id")),
                        hostId,
                        cursor.getString(cursor.getColumnIndexOrThrow("alias")),
                        cursor.getString(cursor.getColumnIndexOrThrow("host")),
                        type == null ? null : ConnectionType.valueOf(type),
                        (SshProperties) fromBytes(cursor.getBlob(cursor.getColumnIndexOrThrow("ssh_properties"))),
                        (TelnetProperties) fromBytes(cursor.getBlob(cursor.getColumnIndexOrThrow("telnet_properties"))),
                        (LocalProperties) fromBytes(cursor.getBlob(cursor.getColumnIndexOrThrow("local_properties")))));
            }
        }
        return items;
    }

    public int removeItemById(long historyId) {
        return helper.getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(historyId)});
    }

    /**
     * A null value stays null, so its column is stored as NULL and reads back as null.
     */
    private static byte[] toBytes(Serializable value) {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, which flushes its buffer so the returned bytes
        // are complete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            // A failure such as a non-serializable field is rethrown unchecked, so putItem throws
            // instead of writing a partial row.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * A NULL blob gives null; an unreadable blob or a class that can no longer be found or matched
     * throws IllegalStateException.
     */
    private static Object fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
