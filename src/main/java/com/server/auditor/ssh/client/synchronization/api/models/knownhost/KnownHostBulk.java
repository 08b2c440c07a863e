/*
 * Known-host entry for bulk transfer, adding only an update time under updated_at to the base
 * fields.
 */
package com.server.auditor.ssh.client.synchronization.api.models.knownhost;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;

public class KnownHostBulk extends KnownHost {

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public KnownHostBulk() { }

    public KnownHostBulk(
        String hostname,
        String publicKey,
        String marker,
        String comment,
        String updatedAt
    ) {
        super(hostname, publicKey, marker, comment);
        mUpdatedAt = updatedAt;
    }

    /**
     * Takes the four base fields from the database model and the update time from its
     * getUpdatedAtTime.
     */
    public KnownHostBulk(KnownHostsDBModel model) {
        super(model);
        mUpdatedAt = model.getUpdatedAtTime();
    }
}
