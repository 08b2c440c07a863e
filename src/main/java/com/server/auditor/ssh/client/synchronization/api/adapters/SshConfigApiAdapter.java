/*
 * Fixes ApiAdapterAbstract to SSH remote config rows, so the base class writes these rows as sync
 * changes.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;

/** Writes SshRemoteConfigDBModel rows as changes to sync. */
public class SshConfigApiAdapter extends ApiAdapterAbstract<SshRemoteConfigDBModel> {

    /**
     * Nothing is checked here; the database adapter is passed straight to the base class.
     */
    public SshConfigApiAdapter(DbAdapterAbstract<SshRemoteConfigDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
