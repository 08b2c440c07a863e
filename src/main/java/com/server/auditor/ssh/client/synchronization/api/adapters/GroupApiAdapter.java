/*
 * Fixes the generic API adapter base to group rows; its only member is a constructor.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.GroupDBModel;

/** Writes GroupDBModel rows as changes to sync. */
public class GroupApiAdapter extends ApiAdapterAbstract<GroupDBModel> {

    /**
     * The adapter passes straight to the base class, typed to the same model.
     */
    public GroupApiAdapter(DbAdapterAbstract<GroupDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
