/*
 * Chain-host payload tagged with its id in the local database, sent under "local_id".
 */
package com.server.auditor.ssh.client.synchronization.api.models.chainhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ChainHostsDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import java.util.ArrayList;

public class ChainHostBulkLocal extends ChainHostBulk {

    /**
     * Delegates to the ChainHostLocalCreator singleton, which reads a ChainHostsDBModel's database
     * id.
     */
    public static final BulkApiAdapter.BulkItemCreator<ChainHostBulk, ChainHostsDBModel> BULK_CREATOR = ChainHostLocalCreator.INSTANCE;

    @SerializedName("local_id")
    @Expose
    private Long mId;

    public ChainHostBulkLocal(Long sshConfigId, ArrayList<Long> hostIds, Long id, String updatedAt, Boolean isShared) {
        super(sshConfigId, hostIds, updatedAt, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
