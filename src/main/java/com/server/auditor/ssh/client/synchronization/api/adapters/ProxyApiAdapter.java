/*
 * Ties the change-writing of ApiAdapterAbstract to proxy rows; all behavior comes from the base
 * class.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;

/** Writes ProxyDBModel rows as changes to sync. */
public class ProxyApiAdapter extends ApiAdapterAbstract<ProxyDBModel> {

    /**
     * The database adapter is handed straight to the base class.
     */
    public ProxyApiAdapter(DbAdapterAbstract<ProxyDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
