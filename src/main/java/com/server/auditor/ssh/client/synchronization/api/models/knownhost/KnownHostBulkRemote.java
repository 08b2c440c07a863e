package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An item already on the server, sent under its server id ("id").
 */
public class KnownHostBulkRemote extends KnownHostBulk {

    @Expose
    @SerializedName("id")
    private Long mId;

    public KnownHostBulkRemote() {
    }

    public Long getId() {
        return mId;
    }
}
