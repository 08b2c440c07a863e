package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;
import com.server.auditor.ssh.client.utils.HostIdListUtils;

import q.a.a.d.g_2;

public final class ChainHostRemoteCreator implements BulkApiAdapter.BulkItemCreator {
    public static final ChainHostRemoteCreator INSTANCE = new ChainHostRemoteCreator();

    private ChainHostRemoteCreator() {
    }

    @Override
    public final Object createItem(Object item) {
        ChainHostsDBModel model = (ChainHostsDBModel) item;
        g_2.a(model);
        return new ChainHostBulkRemote(model.getSshConfigId(), HostIdListUtils.toIdList(model.getChainigHosts()), model.getIdOnServer(), model.getUpdatedAtTime(), model.isShared());
    }
}
