package com.server.auditor.ssh.client.synchronization.api.models.snippethost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An item already on the server, sent under its server id ("id").
 */
public class SnippetHostBulkRemote extends SnippetHostBulk {

    @Expose
    @SerializedName("id")
    private Long mId;

    public SnippetHostBulkRemote() {
    }

    public Long getId() {
        return mId;
    }
}
