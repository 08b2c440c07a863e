package com.server.auditor.ssh.client.synchronization.api.models.pfrule;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.app.App;
import com.server.auditor.ssh.client.database.models.HostDBModel;

/**
 * Port-forwarding rule sync payload: the rule's settings with its host (a server id, or "host_set/<id>" of a
 * host in the same request), its label and update time.
 */
public class RuleBulk extends RuleWithoutForeign {

    @Expose
    @SerializedName("host")
    private Object mHostId;

    @Expose
    @SerializedName("label")
    private String mLabel;

    @Expose
    @SerializedName("updated_at")
    public String mUpdatedAt;

    public RuleBulk() {
    }

    public RuleBulk(String type, String boundAddress, Integer localPort, Integer remotePort, String host,
                    Long hostId, String updatedAt, String label) {
        super(type, boundAddress, localPort, remotePort, host);
        mHostId = hostId;
        mUpdatedAt = updatedAt;
        mLabel = label;
        if (hostId != null) {
            HostDBModel hostModel = App.getInstance().getHostDBAdapter().getItemByRemoteId(hostId);
            if (hostModel == null) {
                mHostId = String.format("%s/%s", "host_set", hostId);
            }
        }
    }

    public Object getHostId() {
        return mHostId;
    }

    public String getLabel() {
        return mLabel;
    }
}
