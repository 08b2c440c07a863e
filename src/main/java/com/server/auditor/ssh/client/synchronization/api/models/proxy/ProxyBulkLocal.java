/*
 * Bulk proxy item that also carries the local database row id as "local_id". BULK_CREATOR, used by
 * BulkApiAdapter, reads a ProxyDBModel's type, host, port, identity id, row id, update time and
 * shared flag. It hands them to the constructor, which forwards everything except the row id to
 * ProxyBulk.
 */
package com.server.auditor.ssh.client.synchronization.api.models.proxy;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class ProxyBulkLocal extends ProxyBulk {

    public static final BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<ProxyBulk, ProxyDBModel>() {
        @Override
        public ProxyBulk createItem(ProxyDBModel model) {
            // The argument order must match the constructor: the identity id comes before the row
            // id, then the update time and the shared flag.
            return new ProxyBulkLocal(model.getType(), model.getHost(), model.getPort(),
                    model.getIdentityId(), model.getIdInDatabase(), model.getUpdatedAtTime(), model.isShared());
        }
    };

    @Expose
    @SerializedName("local_id")
    private Long mId;

    /**
     * identityId is forwarded to ProxyBulk, while id is kept only in this class.
     */
    public ProxyBulkLocal(String type, String hostname, int port, Long identityId, Long id,
                          String updatedAt, Boolean isShared) {
        super(type, hostname, port, identityId, updatedAt, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
