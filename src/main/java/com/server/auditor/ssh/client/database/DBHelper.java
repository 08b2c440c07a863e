package com.server.auditor.ssh.client.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: one table per kind of saved thing, created on first open. Table and
 * column names are the ones the code's where clauses use (host_id, tag_id, ssh_config_id, ...).
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "ssh_client.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE host_group ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "title TEXT, "
                + "parent_group_id INTEGER, "
                + "ssh_config_id INTEGER, "
                + "telnet_config_id INTEGER)");
        db.execSQL("CREATE TABLE host ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "title TEXT, "
                + "address TEXT, "
                + "group_id INTEGER, "
                + "ssh_config_id INTEGER, "
                + "telnet_config_id INTEGER, "
                + "os_name TEXT, "
                + "backspace_type INTEGER, "
                + "interaction_date TEXT)");
        db.execSQL("CREATE TABLE ssh_config ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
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
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "color_scheme TEXT, "
                + "charset TEXT, "
                + "port INTEGER, "
                + "font_size INTEGER, "
                + "cursor_blink INTEGER, "
                + "identity_id INTEGER)");
        db.execSQL("CREATE TABLE identity ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "title TEXT, "
                + "username TEXT, "
                + "password TEXT, "
                + "ssh_key_id INTEGER, "
                + "is_visible INTEGER)");
        db.execSQL("CREATE TABLE ssh_key ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "label TEXT, "
                + "passphrase TEXT, "
                + "private_key TEXT, "
                + "public_key TEXT)");
        db.execSQL("CREATE TABLE proxy ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "type TEXT, "
                + "host TEXT, "
                + "port INTEGER, "
                + "identity_id INTEGER)");
        db.execSQL("CREATE TABLE snippet ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "title TEXT, "
                + "expression TEXT, "
                + "close_after_run INTEGER)");
        db.execSQL("CREATE TABLE snippet_host ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "snippet_id INTEGER, "
                + "host_id INTEGER)");
        db.execSQL("CREATE TABLE tag ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "title TEXT)");
        db.execSQL("CREATE TABLE tag_host ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "tag_id INTEGER, "
                + "host_id INTEGER)");
        db.execSQL("CREATE TABLE chain_hosts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "ssh_config_id INTEGER, "
                + "chainig_hosts TEXT)");
        db.execSQL("CREATE TABLE pf_rule ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "type TEXT, "
                + "bound_address TEXT, "
                + "local_port INTEGER, "
                + "remote_port INTEGER, "
                + "host TEXT, "
                + "host_id INTEGER, "
                + "label TEXT)");
        db.execSQL("CREATE TABLE port_knocking ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "title TEXT, "
                + "expression TEXT, "
                + "host_id INTEGER)");
        db.execSQL("CREATE TABLE known_host ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "id_on_server INTEGER, "
                + "updated_at TEXT, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "is_shared INTEGER NOT NULL DEFAULT 0, "
                + "hostname TEXT, "
                + "public_key TEXT, "
                + "marker TEXT, "
                + "comment TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
