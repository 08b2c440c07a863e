/*
 * Snippet bulk item that also carries the local database row id as "local_id". BULK_CREATOR maps a
 * SnippetDBModel's title, expression, close-after-run default, row id, update time and shared flag
 * into the constructor. The constructor forwards everything except the id to SnippetBulk. Unlike
 * the other local bulk classes shown, this one lets setId replace the id later.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.adapters.BulkApiAdapter;

public class SnippetBulkLocal extends SnippetBulk {
    public static final BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel> BULK_CREATOR = new BulkApiAdapter.BulkItemCreator<SnippetBulk, SnippetDBModel>() {
        @Override
        public SnippetBulk createItem(SnippetDBModel model) {
            // If the model's shared flag is null, the unboxing in SnippetBulk's call to Snippet
            // throws NullPointerException.
            return new SnippetBulkLocal(model.getTitle(), model.getExpression(),
                    model.getCloseAfterRunDefault(), model.getIdInDatabase(), model.getUpdatedAtTime(), model.isShared());
        }
    };
    /**
     * This is the local database row id, serialized as "local_id" alongside the snippet fields.
     */
    @Expose
    @SerializedName("local_id")
    private Long mId;
    public SnippetBulkLocal(String label, String expression, Boolean autoClose, Long id,
                            String updatedAt, Boolean isShared) {
        super(label, expression, autoClose, updatedAt, isShared);
        mId = id;
    }

    public Long getId() {
        return mId;
    }

    /**
     * Replaces the row id that will be serialized as "local_id".
     */
    public void setId(Long id) {
        this.mId = id;
    }
}
