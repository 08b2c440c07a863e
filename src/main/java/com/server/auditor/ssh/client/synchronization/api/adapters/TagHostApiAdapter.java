/*
 * Specializes ApiAdapterAbstract for the rows that link tags to hosts; it adds no methods.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;

/** Writes TagHostDBModel rows as changes to sync. */
public class TagHostApiAdapter extends ApiAdapterAbstract<TagHostDBModel> {

    /**
     * Hands the given database adapter to the base class without checks.
     */
    public TagHostApiAdapter(DbAdapterAbstract<TagHostDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
