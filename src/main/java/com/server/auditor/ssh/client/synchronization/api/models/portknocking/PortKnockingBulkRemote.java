package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An item already on the server, sent under its server id ("id").
 */
public class PortKnockingBulkRemote extends PortKnockingBulk {

    @Expose
    @SerializedName("id")
    private Long mId;

    public PortKnockingBulkRemote() {
    }

    public Long getId() {
        return mId;
    }
}
