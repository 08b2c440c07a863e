/*
 * Adds an "updated_at" time to a snippet, taken either as an argument or from the SnippetDBModel's
 * update time.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

public class SnippetBulk extends Snippet {

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public SnippetBulk(String label, String expression, Boolean autoClose, String updatedAt, Boolean isShared) {
        // The Boolean isShared is unboxed for Snippet's boolean parameter, so a null value throws
        // NullPointerException here.
        super(label, expression, autoClose, isShared);
        mUpdatedAt = updatedAt;
    }

    public SnippetBulk(SnippetDBModel model) {
        super(model);
        mUpdatedAt = model.getUpdatedAtTime();
    }

    public SnippetBulk() {
    }
}
