/*
 * Fixes the generic API adapter base to host rows, with no members besides its constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.HostDBModel;

/** Writes HostDBModel rows as changes to sync. */
public class HostsApiAdapter extends ApiAdapterAbstract<HostDBModel> {

    /**
     * Passes the host database adapter to the base class unchanged.
     */
    public HostsApiAdapter(DbAdapterAbstract<HostDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
