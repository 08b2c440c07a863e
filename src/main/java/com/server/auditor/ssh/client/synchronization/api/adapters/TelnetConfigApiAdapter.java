/*
 * Binds ApiAdapterAbstract to Telnet remote config rows; the class only fixes the type and leaves
 * all writing to the base class.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;

/** Writes TelnetRemoteConfigDBModel rows as changes to sync. */
public class TelnetConfigApiAdapter extends ApiAdapterAbstract<TelnetRemoteConfigDBModel> {

    /**
     * The database adapter is forwarded to the base class as given.
     */
    public TelnetConfigApiAdapter(DbAdapterAbstract<TelnetRemoteConfigDBModel> dbAdapter) {
        super(dbAdapter);
    }
}
