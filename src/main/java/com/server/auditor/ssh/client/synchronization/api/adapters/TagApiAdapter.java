/*
 * Specializes ApiAdapterAbstract for tag rows; every method it offers is inherited.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.TagDBModel;

/** Writes TagDBModel rows as changes to sync. */
public class TagApiAdapter extends ApiAdapterAbstract<TagDBModel> {

    /**
     * Passes the tag database adapter unchanged to the base class.
     */
    public TagApiAdapter(DbAdapterAbstract<TagDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
