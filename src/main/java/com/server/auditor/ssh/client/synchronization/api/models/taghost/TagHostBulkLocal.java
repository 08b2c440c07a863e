/*
 * A tag-host bulk item that adds the link's local database id under the JSON key "local_id".
 * BULK_CREATOR validates a TagHostDBModel and then builds the item from it. The parent constructor
 * handles the tag and host ids, so they can still be rewritten to set paths.
 */
package com.server.auditor.ssh.client.synchronization.api.models.taghost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

import lib.common.model.validation.ModelValidator;

public class TagHostBulkLocal extends TagHostBulk {
    public static final BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel> BULK_CREATOR =
            new BulkApiAdapter.BulkItemCreator<TagHostBulk, TagHostDBModel>() {
                @Override
                public TagHostBulk createItem(TagHostDBModel model) {
                    ModelValidator.validate(model);
                    // The third argument is the database row id, which the constructor keeps for
                    // itself. The tag and host ids go to TagHostBulk, which looks them up as
                    // remote ids.
                    return new TagHostBulkLocal(model.getTagId(), model.getHostId(), model.getIdInDatabase(),
                            model.getUpdatedAtTime(), model.isShared());
                }
            };

    @SerializedName("local_id")
    @Expose
    private Long mId;

    /**
     * metaDataId is not passed to the parent and only ends up in mId.
     */
    public TagHostBulkLocal(Long tagId, Long hostId, Long metaDataId, String updatedAt, boolean isShared) {
        super(tagId, hostId, updatedAt, isShared);
        mId = metaDataId;
    }

    public Long getId() {
        return mId;
    }
}
