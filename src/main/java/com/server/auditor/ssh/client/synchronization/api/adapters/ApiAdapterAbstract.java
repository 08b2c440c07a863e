package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.BaseDBModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes rows of one table as changes to sync: putItem stores the model marked as changed here (with the
 * time of the change), deleteItem marks its row deleted. The next bulk sync (BulkApiAdapter) sends them.
 */
public abstract class ApiAdapterAbstract<T extends BaseDBModel> {

    private final DbAdapterAbstract<T> dbAdapter;

    protected ApiAdapterAbstract(DbAdapterAbstract<T> dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    /** Stores the model to be synced; returns its local id, or -1 when nothing was written. */
    public long putItem(T model) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        model.setUpdatedAtTime(format.format(new Date()));
        model.setStatus(DbAdapterAbstract.STATUS_UPDATED);
        return dbAdapter.putItem(model);
    }

    /** Marks the model's row deleted, to be synced; returns the number of rows marked. */
    public int deleteItem(T model) {
        return dbAdapter.markDeletedByLocalId(model.getIdInDatabase());
    }
}
