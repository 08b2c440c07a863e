/*
 * Fixes the generic API adapter base to identity rows and declares only a constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;

/** Writes IdentityDBModel rows as changes to sync. */
public class IdentityApiAdapter extends ApiAdapterAbstract<IdentityDBModel> {

    /**
     * The identity database adapter goes straight to the base class, which shares its model type.
     */
    public IdentityApiAdapter(DbAdapterAbstract<IdentityDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
