/*
 * Group payload tagged with its id in the local database, sent under "local_id". BULK_CREATOR
 * builds it from a GroupDBModel, and a shorter constructor covers groups without references.
 */
package com.server.auditor.ssh.client.synchronization.api.models.group;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import org.apache.commons.lang3.Validate;

public class GroupBulkLocal extends GroupBulk {
    /**
     * Maps a GroupDBModel field by field, using getIdInDatabase as the id. A null item fails
     * Validate.notNull with a NullPointerException before any getter runs.
     */
    public static final BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<GroupBulk, GroupDBModel>() {
        @Override
        public GroupBulk createItem(GroupDBModel item) {
            Validate.notNull(item);
            return new GroupBulkLocal(item.getTitle(),
                    item.getSshConfigId(),
                    item.getTelnetConfigId(),
                    item.getParentGroupId(),
                    item.getIdInDatabase(),
                    item.getUpdatedAtTime(),
                    item.isShared());
        }
    };

    @SerializedName("local_id")
    @Expose
    private Long mId;

    /**
     * The parent's constructor runs first and may look up each non-null reference id through App
     * before mId is set.
     */
    public GroupBulkLocal(String label, Long sshConfigId,
                          Long telnetConfigId,
                          Long parentGroupId,
                          Long id,
                          String updatedAt,
                          boolean isShared) {
        super(label, sshConfigId, telnetConfigId, parentGroupId, updatedAt, isShared);
        mId = id;
    }

    // Group without ssh config, telnet config or parent group
    public GroupBulkLocal(String label, long localId, String updatedAt, boolean isShared) {
        // Passing three nulls skips every lookup in GroupBulk, so nothing is read from the
        // database; the primitive localId is boxed into mId.
        super(label, null, null, null, updatedAt, isShared);
        mId = localId;
    }

    public Long getId() {
        return mId;
    }
}
