/*
 * Adds the local database row id, serialized as "local_id", to a port-knocking bulk item.
 * BulkApiAdapter uses BULK_CREATOR to turn a PortKnockingDBModel into this item. The host id
 * passes through PortKnockingBulk, so each item created may query the host table.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class PortKnockingBulkLocal extends PortKnockingBulk {
    public static final BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<PortKnockingBulk, PortKnockingDBModel>() {
        @Override
        public PortKnockingBulk createItem(PortKnockingDBModel model) {
            // The title maps to the label and the expression to the knocking string. A null model
            // throws NullPointerException at the first getter.
            return new PortKnockingBulkLocal(model.getTitle(), model.getExpression(), model.getHostId(),
                    model.getIdInDatabase(), model.getUpdatedAtTime());
        }
    };

    @Expose
    @SerializedName("local_id")
    private Long mId;

    /**
     * Here the local row id sits between hostId and updatedAt, whereas the superclass constructor
     * takes updatedAt right after hostId.
     */
    public PortKnockingBulkLocal(String label, String knocking, Long hostId, Long id, String updatedAt) {
        super(label, knocking, hostId, updatedAt);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
