/*
 * Stateless singleton that turns a ChainHostsDBModel into a ChainHostBulkRemote, using the model's
 * server id and its chained hosts reduced to an id list.
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.utils.HostIdListUtils;

import org.apache.commons.lang3.Validate;

public final class ChainHostRemoteCreator implements BulkApiAdapter.BulkItemCreator {
    public static final ChainHostRemoteCreator INSTANCE = new ChainHostRemoteCreator();

    private ChainHostRemoteCreator() {
    }

    @Override
    public final Object createItem(Object item) {
        // Casting comes first, so a wrong type throws ClassCastException, while null passes the
        // cast and is then rejected by Validate.notNull with a NullPointerException.
        ChainHostsDBModel model = (ChainHostsDBModel) item;
        Validate.notNull(model);
        return new ChainHostBulkRemote(model.getSshConfigId(), HostIdListUtils.toIdList(model.getChainigHosts()), model.getIdOnServer(), model.getUpdatedAtTime(), model.isShared());
    }
}
