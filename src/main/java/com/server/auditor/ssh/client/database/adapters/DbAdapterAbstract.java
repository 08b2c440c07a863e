package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.server.auditor.ssh.client.database.models.BaseDBModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the rows of one table as models. Every table has the columns of BaseDBModel:
 * _id, id_on_server, updated_at, status and is_shared. A row deleted by the user is only marked
 * (status = STATUS_DELETED) so the deletion can be synced; remove* take rows out for good.
 */
public abstract class DbAdapterAbstract<T extends BaseDBModel> {

    public static final String ID = "_id";
    public static final String ID_ON_SERVER = "id_on_server";
    public static final String UPDATED_AT = "updated_at";
    public static final String STATUS = "status";
    public static final String IS_SHARED = "is_shared";

    /** In step with the server. */
    public static final int STATUS_SYNCED = 0;
    /** Created or changed here, to be sent. */
    public static final int STATUS_UPDATED = 1;
    /** Deleted here, to be sent. */
    public static final int STATUS_DELETED = 2;

    protected static final String NOT_DELETED = STATUS + " != " + STATUS_DELETED;

    protected final SQLiteOpenHelper helper;
    private final String tableName;

    protected DbAdapterAbstract(SQLiteOpenHelper helper, String tableName) {
        this.helper = helper;
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    protected abstract T newModel();

    protected abstract void readRow(Cursor cursor, T model);

    protected abstract void writeRow(T model, ContentValues values);

    public T getItemByLocalId(long id) {
        List<T> items = query(ID + " = ?", new String[]{String.valueOf(id)});
        return items.isEmpty() ? null : items.get(0);
    }

    public T getItemByRemoteId(Long remoteId) {
        if (remoteId == null) {
            return null;
        }
        List<T> items = query(ID_ON_SERVER + " = ?", new String[]{String.valueOf(remoteId)});
        return items.isEmpty() ? null : items.get(0);
    }

    /** The rows matching a where clause (null for all). */
    public List<T> getItemList(String where) {
        return query(where, null);
    }

    public List<T> getItemListWhichNotDeleted() {
        return query(NOT_DELETED, null);
    }

    public int getItemsCountWhichNotDeleted() {
        return count(NOT_DELETED, null);
    }

    /**
     * Stores the model: updates its row when it has one, else inserts it and sets its
     * idInDatabase. Returns the local id, or -1 when nothing was written.
     */
    public long putItem(T model) {
        ContentValues values = toValues(model);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (model.getIdInDatabase() > 0) {
            int updated = db.update(tableName, values, ID + " = ?",
                    new String[]{String.valueOf(model.getIdInDatabase())});
            if (updated > 0) {
                return model.getIdInDatabase();
            }
            values.put(ID, model.getIdInDatabase());
        }
        long id = db.insert(tableName, null, values);
        if (id > 0) {
            model.setIdInDatabase(id);
        }
        return id;
    }

    /** Writes the model into the row with the given local id; returns the number of rows changed. */
    public int editByLocalId(int localId, T model) {
        return helper.getWritableDatabase().update(tableName, toValues(model), ID + " = ?",
                new String[]{String.valueOf(localId)});
    }

    /** Marks the row deleted, to be synced; readers of not-deleted rows no longer see it. */
    public int markDeletedByLocalId(long localId) {
        ContentValues values = new ContentValues();
        values.put(STATUS, STATUS_DELETED);
        return helper.getWritableDatabase().update(tableName, values, ID + " = ?",
                new String[]{String.valueOf(localId)});
    }

    /** Marks every not-deleted row as updated, so the next sync sends the whole table again. */
    public int markTableAsUpdateFailed() {
        ContentValues values = new ContentValues();
        values.put(STATUS, STATUS_UPDATED);
        return helper.getWritableDatabase().update(tableName, values, NOT_DELETED, null);
    }

    /** Removes the rows matching a where clause. */
    public int remove(String where) {
        return helper.getWritableDatabase().delete(tableName, where, null);
    }

    public int removeItemByLocalId(long localId) {
        return helper.getWritableDatabase().delete(tableName, ID + " = ?",
                new String[]{String.valueOf(localId)});
    }

    public int removeItemByRemoteId(Long remoteId) {
        if (remoteId == null) {
            return 0;
        }
        return helper.getWritableDatabase().delete(tableName, ID_ON_SERVER + " = ?",
                new String[]{String.valueOf(remoteId)});
    }

    protected List<T> query(String where, String[] args) {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(tableName, null, where, args,
                null, null, ID)) {
            while (cursor.moveToNext()) {
                T model = newModel();
                model.setIdInDatabase(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
                model.setIdOnServer(getLong(cursor, ID_ON_SERVER));
                model.setUpdatedAtTime(getString(cursor, UPDATED_AT));
                model.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(STATUS)));
                model.setShared(Boolean.TRUE.equals(getBoolean(cursor, IS_SHARED)));
                readRow(cursor, model);
                result.add(model);
            }
        }
        return result;
    }

    protected int count(String where, String[] args) {
        try (Cursor cursor = helper.getReadableDatabase().query(tableName, new String[]{"COUNT(*)"},
                where, args, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private ContentValues toValues(T model) {
        ContentValues values = new ContentValues();
        values.put(ID_ON_SERVER, model.getIdOnServer());
        values.put(UPDATED_AT, model.getUpdatedAtTime());
        values.put(STATUS, model.getStatus());
        values.put(IS_SHARED, model.isShared() ? 1 : 0);
        writeRow(model, values);
        return values;
    }

    protected static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    protected static Long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    protected static Integer getInteger(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    protected static Boolean getBoolean(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index) != 0;
    }

    protected static void putBoolean(ContentValues values, String column, Boolean value) {
        values.put(column, value == null ? null : (value ? 1 : 0));
    }
}
