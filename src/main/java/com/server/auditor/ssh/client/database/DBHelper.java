/*
 * Builds the app's local SQLite schema through SQLiteOpenHelper. The constructor only names the
 * file and its version, and the framework calls onCreate once, when the database file does not
 * exist yet, which runs every CREATE TABLE in turn. Most tables begin with the shared
 * SYNCED_COLUMNS prefix, so each carries a local _id, the server id, an update time, a status and
 * a shared flag. The completion and history tables are built from their own column lists instead.
 * onUpgrade is reached only when the version stored in the file is below DATABASE_VERSION.
 */
package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: one table per kind of saved thing, created on first open. Table and
 * column names are the ones the code's where clauses use (host_id, tag_id, ssh_config_id, ...).
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * The file name inside the app's database directory; changing it makes the app open a new,
     * empty database.
     */
    public static final String DATABASE_NAME = "ssh_client.db";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes the
     * framework call onUpgrade on existing installs instead of onCreate.
     */
    private static final int DATABASE_VERSION = 1;

    /** The columns of every synced table (see DbAdapterAbstract). */
    private static final String SYNCED_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "id_on_server INTEGER, "
            + "updated_at TEXT, "
            + "status INTEGER NOT NULL DEFAULT 0, "
            + "is_shared INTEGER NOT NULL DEFAULT 0, ";

    /**
     * A null cursor factory means the default cursors are used. The file is not opened until a
     * readable or writable database is first requested.
     */
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SYNCED_COLUMNS ends with a comma and a space, so each synced table's own columns follow
        // it directly in the same statement; without that trailing separator every statement that
        // uses the prefix would fail to parse.
        db.execSQL("CREATE TABLE host_group ("
                + SYNCED_COLUMNS
                + "title TEXT, "
                + "parent_group_id INTEGER, "
                + "ssh_config_id INTEGER, "
                + "telnet_config_id INTEGER)");
        // Links to other rows, such as group_id and ssh_config_id, are plain INTEGER columns with
        // no foreign-key constraint, so deleting the referenced row leaves these values in place.
        db.execSQL("CREATE TABLE host ("
                + SYNCED_COLUMNS
                + "title TEXT, "
                + "address TEXT, "
                + "group_id INTEGER, "
                + "ssh_config_id INTEGER, "
                + "telnet_config_id INTEGER, "
                + "os_name TEXT, "
                + "backspace_type INTEGER, "
                + "interaction_date TEXT)");
        db.execSQL("CREATE TABLE ssh_config ("
                + SYNCED_COLUMNS
                + "color_scheme TEXT, "
                + "charset TEXT, "
                + "port INTEGER, "
                + "font_size INTEGER, "
                + "use_mosh INTEGER, "
                + "mosh_server_command TEXT, "
                + "agent_forwarding INTEGER, "
                + "env_variables TEXT, "
                + "identity_id INTEGER, "
                + "proxy_id INTEGER, "
                + "startup_snippet_id INTEGER)");
        db.execSQL("CREATE TABLE telnet_config ("
                + SYNCED_COLUMNS
                + "color_scheme TEXT, "
                + "charset TEXT, "
                + "port INTEGER, "
                + "font_size INTEGER, "
                + "cursor_blink INTEGER, "
                + "identity_id INTEGER)");
        db.execSQL("CREATE TABLE identity ("
                + SYNCED_COLUMNS
                + "title TEXT, "
                + "username TEXT, "
                + "password TEXT, "
                + "ssh_key_id INTEGER, "
                + "is_visible INTEGER)");
        db.execSQL("CREATE TABLE ssh_key ("
                + SYNCED_COLUMNS
                + "label TEXT, "
                + "passphrase TEXT, "
                + "private_key TEXT, "
                + "public_key TEXT)");
        db.execSQL("CREATE TABLE proxy ("
                + SYNCED_COLUMNS
                + "type TEXT, "
                + "host TEXT, "
                + "port INTEGER, "
                + "identity_id INTEGER)");
        db.execSQL("CREATE TABLE snippet ("
                + SYNCED_COLUMNS
                + "title TEXT, "
                + "expression TEXT, "
                + "close_after_run INTEGER)");
        // snippet_host and tag_host are link tables: each row pairs one snippet or tag with one
        // host, and they carry the synced columns like the other tables.
        db.execSQL("CREATE TABLE snippet_host ("
                + SYNCED_COLUMNS
                + "snippet_id INTEGER, "
                + "host_id INTEGER)");
        db.execSQL("CREATE TABLE tag ("
                + SYNCED_COLUMNS
                + "title TEXT)");
        db.execSQL("CREATE TABLE tag_host ("
                + SYNCED_COLUMNS
                + "tag_id INTEGER, "
                + "host_id INTEGER)");
        db.execSQL("CREATE TABLE chain_hosts ("
                + SYNCED_COLUMNS
                + "ssh_config_id INTEGER, "
                + "chainig_hosts TEXT)");
        db.execSQL("CREATE TABLE pf_rule ("
                + SYNCED_COLUMNS
                + "type TEXT, "
                + "bound_address TEXT, "
                + "local_port INTEGER, "
                + "remote_port INTEGER, "
                + "host TEXT, "
                + "host_id INTEGER, "
                + "label TEXT)");
        db.execSQL("CREATE TABLE port_knocking ("
                + SYNCED_COLUMNS
                + "title TEXT, "
                + "expression TEXT, "
                + "host_id INTEGER)");
        db.execSQL("CREATE TABLE known_host ("
                + SYNCED_COLUMNS
                + "hostname TEXT, "
                + "public_key TEXT, "
                + "marker TEXT, "
                + "comment TEXT)");
        db.execSQL("CREATE TABLE shortcuts_train ("
                + SYNCED_COLUMNS
                + "keys TEXT, "
                + "sort_order REAL)");
        // completion and history skip SYNCED_COLUMNS, so they have no id_on_server, updated_at,
        // status or is_shared columns.
        db.execSQL("CREATE TABLE completion ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "text TEXT, "
                + "use_counter INTEGER NOT NULL DEFAULT 0, "
                + "updated INTEGER)");
        // ssh_properties, telnet_properties and local_properties are BLOB columns, so SQLite keeps
        // the bytes exactly as they are written.
        db.execSQL("CREATE TABLE history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "host_id INTEGER, "
                + "connection_id INTEGER, "
                + "alias TEXT, "
                + "host TEXT, "
                + "type TEXT, "
                + "connected_at INTEGER, "
                + "ssh_properties BLOB, "
                + "telnet_properties BLOB, "
                + "local_properties BLOB)");
    }

    /**
     * The body makes no schema change, so raising DATABASE_VERSION alone leaves existing tables
     * and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
