/*
 * Extends a port-knocking entry with a host reference and an "updated_at" time. The host field is
 * an Object, so it holds either the numeric remote host id or a "host_set/<id>" string; the
 * constructor chooses between them by looking the id up in the app's host table.
 */
package com.server.auditor.ssh.client.synchronization.api.models.portknocking;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.HostDBModel;

public class PortKnockingBulk extends PortKnocking {
    /**
     * Holds a Long, a String or null, whichever the constructor or setHost last stored.
     */
    @Expose
    @SerializedName("host")
    private Object mHost;
    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public PortKnockingBulk(String label, String knocking, Long hostId, String updatedAt) {
        super(label, knocking);
        mHost = hostId;
        mUpdatedAt = updatedAt;
        // A null hostId leaves mHost null and skips the lookup. If the host exists locally the
        // plain id is kept; otherwise hostId 42 becomes "host_set/42".
        if (hostId != null) {
            // This needs App.getInstance() to be ready, so building each item reads the database.
            HostDBModel host = App.getInstance().getHostDBAdapter().getItemByRemoteId(hostId);
            if (host == null) {
                mHost = String.format("%s/%s", "host_set", hostId);
            }
        }
    }

    public PortKnockingBulk() {
    }

    public Object getHost() {
        return mHost;
    }

    public void setHost(Object host) {
        this.mHost = host;
    }
}
