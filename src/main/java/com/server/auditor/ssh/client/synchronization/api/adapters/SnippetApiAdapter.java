/*
 * Binds ApiAdapterAbstract to snippet rows and adds no behavior of its own beyond the row type.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

/** Writes SnippetDBModel rows as changes to sync. */
public class SnippetApiAdapter extends ApiAdapterAbstract<SnippetDBModel> {

    /**
     * The only argument, the database adapter, goes unchanged to the base class.
     */
    public SnippetApiAdapter(DbAdapterAbstract<SnippetDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
