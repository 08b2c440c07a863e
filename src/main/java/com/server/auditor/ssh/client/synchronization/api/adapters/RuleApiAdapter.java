package com.server.auditor.ssh.client.synchronization.api.adapters;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

/** Writes RuleDBModel rows (port forwarding rules) as changes to sync. */
public class RuleApiAdapter extends ApiAdapterAbstract<RuleDBModel> {

    public RuleApiAdapter(DbAdapterAbstract<RuleDBModel> dbAdapter) {
        super(dbAdapter);
    }

    /** Stores a new rule to be synced; returns its local id. */
    public long postItem(RuleDBModel model) {
        return putItem(model);
    }
}
