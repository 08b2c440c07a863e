/*
 * Fixes the generic API adapter base to chain-host rows and adds nothing beyond a constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;

/** Writes ChainHostsDBModel rows as changes to sync. */
public class ChainHostApiAdapter extends ApiAdapterAbstract<ChainHostsDBModel> {

    /**
     * Hands the chain-host database adapter to the base class, which holds it.
     */
    public ChainHostApiAdapter(DbAdapterAbstract<ChainHostsDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
