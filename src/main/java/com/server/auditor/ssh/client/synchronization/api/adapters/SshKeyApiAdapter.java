package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/** Writes SshKeyDBModel rows as changes to sync. */
public class SshKeyApiAdapter extends ApiAdapterAbstract<SshKeyDBModel> {

    public SshKeyApiAdapter(DbAdapterAbstract<SshKeyDBModel> dbAdapter) {
        super(dbAdapter);
    }

    /** Stores a new key to be synced; returns its local id. */
    public long postItem(SshKeyDBModel model) {
        return putItem(model);
    }
}
