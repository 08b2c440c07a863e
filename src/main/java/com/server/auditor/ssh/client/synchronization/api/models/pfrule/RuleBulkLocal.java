/*
 * Builds the bulk JSON form of a rule from a RuleDBModel and adds the row's local database id
 * under "local_id". BulkApiAdapter calls BULK_CREATOR once per model. The creator rejects a null
 * model, then passes the model's fields to the constructor, which hands all of them except the id
 * to RuleBulk.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class RuleBulkLocal extends RuleBulk {
    public static final BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<RuleBulk, RuleDBModel>() {
        @Override
        public RuleBulk createItem(RuleDBModel model) {
            // Validate.notNull throws NullPointerException for a null model, before any getter
            // runs.
            Validate.notNull(model);
            // The argument order must match the constructor, where the row id comes between hostId
            // and updatedAt.
            return new RuleBulkLocal(model.getType(), model.getBoundAddress(), model.getLocalPort(), model.getRemotePort(),
                    model.getHost(),model.getHostId(), model.getIdInDatabase(), model.getUpdatedAtTime(), model.getLabel());
        }
    };

    /**
     * This is the local database id of the source row, serialized as "local_id". It is never
     * passed to RuleBulk.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;

    public RuleBulkLocal(String type, String boundAddress, Integer localPort, Integer remotePort,
                         String host, Long hostId, Long id, String updatedAt, String label) {
        super(type, boundAddress, localPort, remotePort, host, hostId, updatedAt, label);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
