/*
 * A tag-host bulk item that adds the link's server id under the JSON key "id". BULK_CREATOR
 * validates a TagHostDBModel and fills the item from it. The tag and host references then follow
 * the parent's lookup rules.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import lib.common.model.validation.ModelValidator;

public class TagHostBulkRemote extends TagHostBulk {
    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel>() {
                @Override
                public TagHostBulk createItem(TagHostDBModel model) {
                    ModelValidator.validate(model);
                    // The third argument is the link's own server id, which is separate from the
                    // tag and host ids handed to the parent.
                    return new TagHostBulkRemote(model.getTagId(), model.getHostId(), model.getIdOnServer(),
                            model.getUpdatedAtTime(), model.isShared());
                }
            };

    @SerializedName("id")
    @Expose
    private Long mId;

    /**
     * Only serverId is kept here, and every other argument goes to TagHostBulk's constructor.
     */
    public TagHostBulkRemote(Long tagId, Long hostId, Long serverId, String updatedAt, boolean isShared) {
        super(tagId, hostId, updatedAt, isShared);
        mId = serverId;
    }

    public Long getId() {
        return mId;
    }
}
