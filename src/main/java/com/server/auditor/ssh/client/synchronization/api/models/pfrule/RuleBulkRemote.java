/*
 * Extends the rule upload body with the server id of a rule that is already stored there.
 */
package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A rule already on the server, sent under its server id ("id").
 */
public class RuleBulkRemote extends RuleBulk {

    @Expose
    @SerializedName("id")
    private Long mId;

    public RuleBulkRemote(String type, String boundAddress, Integer localPort, Integer remotePort, String host,
                          Long hostId, Long id, String updatedAt, String label) {
        // The parent resolves hostId first: if no local host has that remote id, the host is sent
        // as "host_set/<id>". The rule's own id is set after that.
        super(type, boundAddress, localPort, remotePort, host, hostId, updatedAt, label);
        mId = id;
    }

    public Long getId() {
        return mId;
    }
}
